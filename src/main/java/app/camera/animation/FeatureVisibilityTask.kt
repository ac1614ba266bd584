package app.camera.animation

import android.view.View
import com.torteren.camera.activity.CameraActivity
import kotlinx.coroutines.delay

/**
 * Task that updates the visibility of secondary controls (Flash, Ratio, Timer, etc.)
 * based on the capability flags of the active fragment.
 *
 * @property activity The activity whose UI will be updated.
 * @property flags Bitmask representing supported features.
 */
class FeatureVisibilityTask(
    val activity: CameraActivity,
    val flags: Int
) {
    /**
     * Each bit shows or hides one control: 2 flash, 4 ratio, 8 timer, 0x10 video config, 0x40
     * short-video countdown. For example, flags = 6 shows only flash and ratio.
     */
    suspend fun run() {
        delay(200)
        activity.binding.apply {
            funcFlash.visibility = if ((flags and 2) != 0)
                View.VISIBLE else View.GONE
            funcRatio.visibility = if ((flags and 4) != 0)
                View.VISIBLE else View.GONE
            funcTimer.visibility = if ((flags and 8) != 0)
                View.VISIBLE else View.GONE
            funcVideoConfig.visibility = if ((flags and 0x10) != 0)
                View.VISIBLE else View.GONE
            funcShortVideoCountDown.visibility = if ((flags and 0x40) != 0)
                View.VISIBLE else View.GONE
        }
    }
}
