package app.camera.fragment

import androidx.lifecycle.lifecycleScope
import app.camera.datastore.AppPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The short-video mode: the shutter starts a GPU recording that stops by itself after the stored
 * length (6, 15 or 30 s); a second tap stops it early.
 */
class TimerVideoFragment : GPUVideoRecorderFragment() {
    /** countdown and ratio controls, the video shutter */
    override val flags = 0x54

    val timer get() = recorder
    var timerJob: Job? = null
    /** seconds recorded, and the length to record */
    var elapsed = 0
    var total = AppPreferences.shortVideoLength

    override fun onShutterClicked() {
        if (timerJob != null) {
            lifecycleScope.launch { CancelTimerJob(this@TimerVideoFragment).run() }
            return
        }
        total = AppPreferences.shortVideoLength
        startRecording()
        timerJob = lifecycleScope.launch { StartTimerJob(this@TimerVideoFragment).run() }
    }
}
