/*
 * Reacts to the main pager settling on a page. The tab strip moves at once, and 200 ms later the
 * zoom level is reloaded from CameraConfig and the flash and timer icons from the current
 * fragment's config.
 */
package app.camera.animation

import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.camera.CameraConfig
import com.torteren.camera.activity.CameraActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Listener that handles page selection events in the main view pager.
 * It synchronizes the TabLayout with the pager and updates UI controls.
 */
class PageSelectListener(private val activity: CameraActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.binding.tabLayout.setCurrentItem(position)
        activity.lifecycleScope.launch {
            // After the pause, if activity.currentFragment is null, only the zoom value and its
            // text are refreshed.
            delay(200)
            activity.zoomLevel = CameraConfig.config.zoomLevel
            activity.binding.funcZoom.text = activity.formatZoom(activity.zoomLevel)
            activity.currentFragment?.let { f ->
                if (CameraConfig.mode == CameraSelector.DEFAULT_FRONT_CAMERA) {
                    // With the front camera the off level is written back into the fragment's
                    // config before the icon is set, so the icon and the stored level agree.
                    f.currentConfig.flashLevel = ImageCapture.FLASH_MODE_OFF
                }
                activity.binding.funcFlash.setImageLevel(f.currentConfig.flashLevel)
                activity.binding.funcTimer.setImageLevel(f.currentConfig.timerLevel)
                activity.binding.funcTimer.requestLayout()
            }
        }
    }
}
