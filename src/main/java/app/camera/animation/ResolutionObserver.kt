/*
 * Reacts to a resolution change. When the event type is 2, it updates the activity's stored
 * resolution index and badge. It then fits previewOverlay to the camera fragment's preview and
 * plays the phase-in animation.
 */
package app.camera.animation

import app.camera.event.CameraUiEvent
import com.torteren.camera.R
import com.torteren.camera.activity.CameraActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles only ResolutionChangeEvent. Any other CameraUiEvent makes the cast below throw
 * ClassCastException.
 */
class ResolutionObserver(
    private val activity: CameraActivity
) : Observer<CameraUiEvent> {
    override fun onChanged(value: CameraUiEvent) {
        value as CameraUiEvent.ResolutionChangeEvent

        // Only type 2 updates the index and the icon; other types still resize the overlay and
        // animate. indexOf gives -1 if the resolution is not in resolutionList.
        if (value.type == 2) {
            activity.resolutionIndex = activity.resolutionList
                .indexOf(value.resolution)

            // 更新解析度標誌
            activity.binding.resolutionIcon.setImageResource(
                when (value.resolution) {
                    // Codes 0 to 3 pick the 4K, FHD, HD and SD badges, and any other code shows
                    // the FHD badge.
                    0 -> R.drawable.resolution_4k
                    1 -> R.drawable.resolution_fhd
                    2 -> R.drawable.resolution_hd
                    3 -> R.drawable.resolution_sd
                    else -> R.drawable.resolution_fhd
                }
            )
        }

        // 依相機片段更新預覽覆蓋圖的位置與高度
        activity.cameraFragment?.run {
            this@ResolutionObserver.activity.binding.previewOverlay.apply {
                translationY = previewTopInset().toFloat()
                layoutParams.height = previewHeight
                requestLayout()
            }
        }

        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.playPhaseInAnimation()
        }
    }
}
