/*
 * Toggles the shared CameraConfig selector between the default back and front cameras; any other
 * selector throws IllegalArgumentException. After the toggle it refreshes the flash icon from the
 * current config and resets the camera in the launcher's fragment. It also sets the zoom back to
 * level 0 and updates the zoom label.
 */
package app.camera.animation

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import app.camera.CameraConfig
import app.camera.fragment.getCurrentConfig

class SwitchCameraAction(private val owner: ActivityRefreshAction) : () -> Unit {
    override fun invoke() {
        CameraConfig.cameraSelector = when (CameraConfig.cameraSelector) {
            CameraSelector.DEFAULT_BACK_CAMERA -> CameraSelector.DEFAULT_FRONT_CAMERA
            CameraSelector.DEFAULT_FRONT_CAMERA -> CameraSelector.DEFAULT_BACK_CAMERA
            else -> throw IllegalArgumentException()
        }
        // Switching to front turns the flash off before the icon refreshes. Switching to back keeps
        // the stored level.
        if (CameraConfig.cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) owner.fragment.getCurrentConfig().iconLevel = ImageCapture.FLASH_MODE_OFF
        owner.launcher.activity.run {
            binding.levelIcon.setImageLevel(owner.fragment.getCurrentConfig().iconLevel)
            owner.launcher.fragment.onCameraReset()
            // Zoom returns to 0 on every switch, and the label is rebuilt from that new level.
            zoomLevel = 0
            binding.funcZoom.text = zoomText(zoomLevel)
        }
    }
}
