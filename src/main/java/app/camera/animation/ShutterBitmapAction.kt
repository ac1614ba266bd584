/*
 * Receives the current fragment and an optional preview snapshot. It forces flash off for the
 * front camera and refreshes the flash icon. When a bitmap exists, it animates that bitmap and
 * then jumps the pager to pageIndex through ResetPreviewAction.
 */
package app.camera.animation

import android.graphics.Bitmap
import app.camera.CameraConfig
import com.torteren.camera.activity.CameraActivity
import app.camera.fragment.AbsCameraFragment
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture

class ShutterBitmapAction(
    val activity: CameraActivity,
    val pageIndex: Int,
) : (AbsCameraFragment, Bitmap?) -> Unit {
    override fun invoke(
        curFragment: AbsCameraFragment,
        previewBitmap: Bitmap?
    ) {
        if (CameraConfig.mode == CameraSelector.DEFAULT_FRONT_CAMERA) {
            curFragment.currentConfig.flashLevel = ImageCapture.FLASH_MODE_OFF
        }
        activity.binding.funcFlash.setImageLevel(curFragment.currentConfig.flashLevel)
        // A null bitmap skips the animation, so the pager is not moved at all.
        previewBitmap?.let { bitmap ->
            activity.animatePreviewTransition(
                bitmap,
                ResetPreviewAction(this)
            )
        }
    }
}
