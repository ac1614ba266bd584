package app.camera.animation

import androidx.lifecycle.lifecycleScope
import app.camera.CameraConfig
import com.torteren.camera.R
import com.torteren.camera.activity.CameraActivity
import app.camera.fragment.AbsCameraFragment
import kotlinx.coroutines.launch

/**
 * Action executed after the preview layout of the activity is updated.
 *
 * It checks condition states (like video mode) and resets UI elements
 * to match the fragment's specific features (ratio, feature controls, shutter).
 *
 * @property fragment The fragment associated with the action.
 * @property activity The activity whose controls are updated.
 */
class RefreshControlsAction(
    private val fragment: AbsCameraFragment,
    private val activity: CameraActivity,
) : () -> Unit {
    override fun invoke() {
        val ratioIcon = activity.binding.funcRatio.drawable
        // In video mode ratio level 2 is not kept, and both the global config and the icon drop to
        // level 1. Otherwise the fragment's own ratio level is shown.
        if (fragment.isVideo() && (ratioIcon.level == 2)) {
            CameraConfig.config.ratioLevel = 1
            activity.binding.funcRatio.setImageLevel(1)
        } else activity.binding.funcRatio.setImageLevel(fragment.currentConfig.ratioLevel)

        // The visibility update runs in a coroutine with its own 200 ms delay, so it lands after
        // the shutter icon change below.
        fragment.onCameraReset()
        // 更新支持的功能控件
        activity.lifecycleScope.launch { FeatureVisibilityTask(activity, fragment.flags).run() }
        // 更新录像按钮的资源
        activity.binding.shutterButton.setImageResource(
            if (fragment.isVideo()) R.drawable.shutter_video else R.drawable.shutter
        )
    }
}
