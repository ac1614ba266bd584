package app.camera.animation

import androidx.viewpager2.widget.ViewPager2
import com.torteren.camera.activity.CameraActivity
import kotlinx.coroutines.delay

/**
 * Sets the pager to the activity's start page after a short delay.
 *
 * @property activity The activity holding the target page index.
 * @property pager The pager to be moved.
 */
class DelayedPageSetTask(
    val pager: ViewPager2,
    val activity: CameraActivity
) {
    suspend fun run() {
        delay(200)
        // Uses the default smooth scroll, unlike ResetPreviewAction. startPage is read only after
        // the 200 ms delay.
        pager.setCurrentItem(activity.startPage)
    }
}
