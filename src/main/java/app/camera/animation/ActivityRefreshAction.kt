package app.camera.animation

import app.camera.fragment.AbsCameraFragment
import com.torteren.camera.activity.CameraActivity

/**
 * Applies the preview top inset and height of the launcher's fragment
 * to the Activity, then runs [SwitchCameraAction].
 *
 * @property launcher The Activity callback handler.
 * @property fragment The fragment passed along with the action.
 */
class ActivityRefreshAction(
    val launcher: CameraActivity.TransitionFeedbackSource,
    val fragment: AbsCameraFragment,
) : () -> Unit {
    /**
     * Inset and height come from launcher.fragment, not from this action's fragment
     * property. SwitchCameraAction wraps this action as the follow-up of the layout update.
     */
    override fun invoke() {
        launcher.activity.updatePreviewLayout(
            launcher.fragment.previewTopInset(),
            launcher.fragment.previewHeight,
            SwitchCameraAction(this@ActivityRefreshAction)
        )
    }
}
