package app.camera.animation

import android.graphics.Bitmap
import androidx.viewpager2.widget.ViewPager2
import app.camera.CameraConfig
import com.torteren.camera.activity.CameraActivity
import app.camera.fragment.AbsCameraFragment
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture

/**
 * Action handler for swipe gesture completion.
 * Starts the transition animation to the new page.
 */
class SwipeBitmapAction(
    val pager: ViewPager2,
    private val activity: CameraActivity,
    private val direction: SwipeDirection
) : (AbsCameraFragment, Bitmap?) -> Unit {
    override fun invoke(
        curFragment: AbsCameraFragment,
        previewBitmap: Bitmap?
    ) {
        // With the front camera the flash is forced off before the flash icon is refreshed, so the
        // icon shows the forced level.
        if (CameraConfig.mode == CameraSelector.DEFAULT_FRONT_CAMERA) {
            curFragment.currentConfig.flashLevel = ImageCapture.FLASH_MODE_OFF
        }
        activity.binding.funcFlash.setImageLevel(curFragment.currentConfig.flashLevel)

        when (direction) {
            // LEFT moves to the next page. Nothing animates when already on the last page or when
            // there is no preview bitmap.
            SwipeDirection.LEFT -> /*向右滑动*/ {
                // 如果滑动一次的时候已经到最大了,将不会响应
                if (pager.currentItem + 1 < activity.pages.size) {
                    if (previewBitmap != null) {
                        // pageIndex 0 or 1 tells SwipeCallback which direction the swipe went.
                        activity.animatePreviewTransition(previewBitmap, SwipeCallback(pageIndex = 0, parent = this))
                    }
                }
            }

            SwipeDirection.RIGHT -> /*左移*/ {
                // RIGHT moves back and is ignored on page 0.
                if (pager.currentItem - 1 >= 0) {
                    if (previewBitmap != null) {
                        activity.animatePreviewTransition(previewBitmap, SwipeCallback(pageIndex = 1, parent = this))
                    }
                }
            }
        }
    }
}
