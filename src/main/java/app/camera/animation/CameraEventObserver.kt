/*
 * Turns each CameraUiEvent it observes into changes on CameraActivity: page swipes, stopping a
 * recording, shutter and progress views, countdown text, the timer label and permission requests.
 * All the state it touches lives on the activity, mainly isRecording, the binding views and
 * hiddenViews, which different branches hide and show again. The fling branch reads isRecording,
 * which the shutter and progress branches set, so those events decide whether swipes are honoured.
 * Swipes are not applied here; they are handed to the camera fragment as a SwipeBitmapAction.
 */
package app.camera.animation

import android.view.View
import androidx.lifecycle.Observer
import app.camera.event.CameraUiEvent
import app.camera.state.RecordingState
import com.torteren.camera.activity.CameraActivity
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Maps each CameraUiEvent to UI and recording-state changes on the activity. Event types not listed
 * below are ignored.
 */
class CameraEventObserver(
    private val activity: CameraActivity
) : Observer<CameraUiEvent> {

    override fun onChanged(value: CameraUiEvent) {

        when (value) {
            is CameraUiEvent.FlingEvent -> {
                run {
                    val velocityX = value.velocityX
                    val velocityY = value.velocityY

                    // Because run is inline, this return leaves onChanged itself, so a fling has
                    // no effect while recording.
                    if (activity.isRecording) {
                        return
                    }

                    when {
                        // 滑動頁面
                        abs(velocityX) >= 4000 -> {
                            // Both axes use a threshold of 4000 on absolute velocity, and the
                            // horizontal test comes first, so a fling that is fast on both axes
                            // counts as a swipe. For example, velocityX -5000 gives LEFT and 4500
                            // gives RIGHT.
                            val direction = if (velocityX < 0) {
                                SwipeDirection.LEFT
                            } else {
                                SwipeDirection.RIGHT
                            }

                            val viewPager = activity.binding.viewPager
                            // A missing fragment or one that is not ready drops the swipe;
                            // return@run leaves only this block.
                            val fragment = activity.cameraFragment ?: return@run
                            if (!fragment.isReady()) {
                                return@run
                            }

                            // 第一頁與最後一頁之外才取消對焦
                            val isPhotoMode = viewPager.currentItem == 0
                            // With five pages, for example, items 0 and 4 keep a running focus
                            // job, while items 1 to 3 cancel it before the swipe.
                            val isVideoMode =
                                viewPager.currentItem == activity.pages.size - 1
                            if (!isPhotoMode && !isVideoMode) {
                                fragment.cancelFocusJob()
                            }

                            // The swipe goes to the fragment as a SwipeBitmapAction that carries
                            // the pager, the activity and the direction; this observer never
                            // changes the page itself.
                            fragment.setBitmapCallback(
                                SwipeBitmapAction(
                                    viewPager,
                                    activity,
                                    direction
                                )
                            )
                        }

                        // This is reached only when horizontal speed is below 4000. The vertical
                        // fling calls stopRecording unless there is no fragment or its focus job
                        // is active.
                        abs(velocityY) >= 4000 -> {
                            run {
                                val fragment = activity.cameraFragment
                                if (fragment == null
                                    || fragment.isFocusJobActive()
                                ) {
                                    return@run
                                }

                                activity.stopRecording()
                            }
                        }
                    }
                }
            }

            is CameraUiEvent.ShutterStateEvent -> {
                // IDLE clears the shutter and the flag but leaves viewPager input as it is, while
                // RECORDING also turns pager input off.
                when (value.state) {
                    RecordingState.IDLE -> {
                        activity.updateRecordingState(false)
                        activity.binding.shutter.isSelected = false
                        activity.isRecording = false
                    }

                    RecordingState.RECORDING -> {
                        activity.updateRecordingState(true)
                        activity.binding.shutter.isSelected = true
                        activity.binding.viewPager.isUserInputEnabled = false
                        activity.isRecording = true
                    }
                }
            }

            is CameraUiEvent.ResultListEvent -> {
                activity.requestPermissions(value.permissions)
            }

            is CameraUiEvent.RecordingTimeEvent -> {
                // Seconds become milliseconds and are formatted as a Date by timeFormat. For
                // example, 75 becomes 75000 ms, which an mm:ss pattern would show as 01:15. A null
                // recordingTimerView skips the update.
                val millis =
                    TimeUnit.SECONDS.toMillis(value.seconds)
                val recordingTimeText =
                    activity.timeFormat.format(Date(millis))

                activity.recordingTimerView?.text = recordingTimeText
            }

            is CameraUiEvent.RecordProgressEvent -> {
                // Progress codes: 100 completes, 0 starts, -2 restores the views, and any other
                // value is drawn on the bar. For example, 40 sets the bar's progress to 40.
                when (value.progress) {
                    // Completion makes circleProgressBar INVISIBLE, so it keeps its layout space,
                    // and leaves hiddenViews and pager input as they were.
                    100 -> {
                        activity.updateRecordingState(false)
                        activity.binding.apply {
                            funcShortVideoCountDown.visibility = View.VISIBLE
                            circleProgressBar.visibility = View.INVISIBLE
                            shutter.isSelected = false
                            activity.isRecording = false
                        }
                    }

                    // Start hides hiddenViews, both timers and the countdown label, and turns off
                    // paging by touch.
                    0 -> {
                        activity.binding.run {
                            activity.isRecording = true
                            circleProgressBar.visibility = View.VISIBLE
                            circleProgressBar.progress = 0
                            viewPager.isUserInputEnabled = false

                            activity.hiddenViews.forEach { view ->
                                view.visibility = View.GONE
                            }

                            recordingTimerHorizontal.visibility = View.GONE
                            recordingTimer.visibility = View.GONE
                            funcShortVideoCountDown.visibility = View.GONE
                        }
                    }

                    -2 -> {
                        // Code -2 clears isRecording and shows hiddenViews again, but it does not
                        // call updateRecordingState or turn pager input back on.
                        activity.apply {
                            binding.run {
                                isRecording = false
                                circleProgressBar.visibility = View.GONE
                                circleProgressBar.progress = 0
                                hiddenViews.forEach { view ->
                                    view.visibility = View.VISIBLE
                                }

                                funcShortVideoCountDown.visibility = View.VISIBLE
                            }
                        }
                    }

                    else -> {
                        activity.binding.circleProgressBar.progress =
                            value.progress
                    }
                }
            }

            is CameraUiEvent.CountdownEvent -> {
                // Countdown codes: -1 begins, -2 ends, and any other count is shown as text. For
                // example, 3 shows "3".
                when (value.count) {
                    -2 -> {
                        activity.binding.apply {
                            timerCountdown.visibility = View.GONE
                            activity.hiddenViews.forEach { view ->
                                view.visibility = View.VISIBLE
                            }
                            shutter.isEnabled = true
                        }

                        // Recording starts only after the overlay is hidden and the shutter is
                        // enabled again, and only when the event asks for it.
                        if (value.startRecording) {
                            activity.startRecording()
                        }
                    }

                    -1 -> {
                        // The label stays empty until the first count arrives, and the shutter
                        // stays disabled until -2.
                        activity.binding.apply {
                            timerCountdown.text = ""
                            timerCountdown.visibility =
                                View.VISIBLE
                            viewPager.isUserInputEnabled = false

                            activity.hiddenViews.forEach { view ->
                                view.visibility = View.GONE
                            }
                            shutter.isEnabled = false
                        }
                    }

                    else -> {
                        activity.binding.timerCountdown.text =
                            value.count.toString()
                    }
                }
            }

            else -> Unit
        }
    }
}
