/*
 * Posts progress -1, then once a second posts elapsed as a percent of total and increments
 * elapsed, until the percent passes 100 and CancelTimerJob resets the host.
 */
package app.camera.fragment

import androidx.lifecycle.lifecycleScope
import app.camera.event.CameraUiEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StartTimerJob(private val host: TimerVideoFragment) {

    suspend fun run() {
        host.configViewModel
            .events
            .postValue(CameraUiEvent.RecordProgressEvent(-1))
        var progress: Int
        while (true) {
            progress = (host.elapsed * 100f / host.total).toInt()
            // 100 itself is still posted; with total 5 the posts are 0, 20, 40, 60, 80, 100 before
            // 120 ends the loop.
            if (progress > 100) break
            host.configViewModel
                .events
                .postValue(CameraUiEvent.RecordProgressEvent(progress))
            host.elapsed++
            delay(1000L)
        }
        host.lifecycleScope.launch {
            CancelTimerJob(host).run()
        }
    }

}
