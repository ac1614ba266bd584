/*
 * Each code picks one action on the activity and its current fragment. The flash, ratio, zoom,
 * length and resolution codes step a value round a cycle, show it on the button and send it to the
 * fragment as a CameraEvent. Codes that need a fragment do nothing while there is none. The camera
 * switch chains three steps: a snapshot of the preview, a stop of the current camera, and a Glide
 * load whose success and failure both lead to the switch.
 */
package unnamed

import android.content.Intent
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.camera.CameraConfig
import app.camera.animation.ActivityRefreshAction
import app.camera.animation.CameraStartAction
import app.camera.animation.ImageLoadListener
import app.camera.animation.playPhaseInAnimation
import app.camera.datastore.AppPreferences
import app.camera.event.CameraEvent
import com.bumptech.glide.Glide
import com.torteren.camera.R
import com.torteren.camera.activity.CameraActivity
import com.torteren.camera.activity.GalleryActivity
import com.torteren.camera.activity.SettingActivity

/**
 * The camera screen's buttons, one code each, as CameraActivity.onCreate assigns them: 0 shutter,
 * 1 settings, 2 flash, 3 ratio, 4 timer panel, 5 to 12 the timer options (off, 3, 5 and 10 s, each
 * in the vertical and the horizontal panel), 13 zoom, 14 short-video length, 15 video resolution,
 * 16 camera switch, 17 thumbnail.
 */
class CameraClickListener(private val code: Int, private val host: CameraActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity = host
        val binding = activity.binding
        val fragment = activity.currentFragment
        when (code) {
            0 -> fragment?.onShutterClicked()
            1 -> activity.startActivity(Intent(activity, SettingActivity::class.java))
            2 -> fragment?.apply {
                // auto, on, off, as ImageCapture numbers them
                val flash = (currentConfig.flashLevel + 1) % 3
                binding.funcFlash.setImageLevel(flash)
                onEvent(CameraEvent.FlashModeEvent(flash))
            }
            3 -> fragment?.apply {
                // 3:4, full screen, 1:1; video has no 1:1
                val ratio = ((currentConfig.ratioLevel + 1) % 3).takeUnless { isVideo() && it == 2 } ?: 0
                binding.funcRatio.setImageLevel(ratio)
                onEvent(CameraEvent.ShutterStateEvent(ratio))
                // The preview is then laid out again for the new ratio, with the fragment's top
                // inset and height.
                activity.updatePreviewLayout(previewTopInset(ratio), previewHeight) {}
            }
            4 -> {
                // The panel takes the timer button's place until one of its options is chosen.
                binding.timerLayout.isVisible = true
                binding.funcTimer.isGone = true
            }
            in 5..12 -> CameraActivity.updateTimerSelection(activity, listOf(0, 3, 5, 10)[(code - 5) / 2])
            13 -> fragment?.apply {
                // The index cycles 0, 1, 2, and the event sends index / 2, a linear zoom of 0, 0.5
                // or 1.
                activity.zoomIndex = (activity.zoomIndex + 1) % 3
                binding.funcZoom.text = activity.zoomText(activity.zoomIndex)
                // The level is kept both in the shared CameraConfig and in this mode's own config.
                CameraConfig.config.zoomLevel = activity.zoomIndex
                currentConfig.zoomLevel = activity.zoomIndex
                onEvent(CameraEvent.ZoomEvent(activity.zoomIndex / 2f))
            }
            14 -> {
                // Steps 6 → 15 → 30 → 6 seconds; any other stored value restarts at 6.
                activity.shortVideoLength = when (activity.shortVideoLength) {
                    6 -> 15
                    15 -> 30
                    else -> 6
                }
                // Stored so that TimerVideoFragment reads the new length the next time its shutter
                // is tapped.
                AppPreferences.shortVideoLength = activity.shortVideoLength
                binding.funcShortVideoCountDown.text = activity.getString(
                    when (activity.shortVideoLength) {
                        6 -> R.string.timer_6s
                        15 -> R.string.timer_15s
                        else -> R.string.timer_30s
                    }
                )
            }
            15 -> fragment?.apply {
                // Wraps around the list's size, so resolutionList must not be empty: % 0 would
                // throw.
                activity.resolutionIndex = (activity.resolutionIndex + 1) % activity.resolutionList.size
                onEvent(CameraEvent.VideoQualityEvent(activity.resolutionList[activity.resolutionIndex]))
            }
            // The tap is ignored until the fragment reports it is ready.
            16 -> fragment?.takeIf { it.isReady() }?.setBitmapCallback { current, bitmap ->
                // The snapshot flips while the camera switches behind it: the old camera stops
                // first. Without a snapshot no flip runs, and the switch happens when the load fails.
                CameraStartAction(CameraActivity.ActivityEventListener(current), current)()
                // The flag makes the switch run once, even if both the success and the failure
                // listeners reach it.
                var switched = false
                val switch = {
                    if (!switched) ActivityRefreshAction(CameraActivity.TransitionFeedbackSource(activity, current), current)()
                    switched = true
                }
                // Submitted with no target, so the result is seen only through the listener.
                Glide.with(activity).asBitmap().load(bitmap)
                    .listener(ImageLoadListener(activity, { switch(); activity.playPhaseInAnimation() }, switch))
                    .submit()
            }
            17 -> activity.startActivity(Intent(activity, GalleryActivity::class.java))
        }
    }
}
