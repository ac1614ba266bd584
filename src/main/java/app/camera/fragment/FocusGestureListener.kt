/*
 * Turns touch gestures on the camera preview into focus and exposure actions on the host fragment,
 * keeping all state in host.fragment. A single tap, when canFocus() allows it, stores the tap
 * point and resets exposure. It then posts messages 6 and 3 to the recorder's cameraHandler and
 * shows the focus rectangle there. A scroll, gated by isFocusAllowed instead, shifts
 * exposurePercent and redraws the rectangle at the focusX/focusY left by the last tap. A scroll
 * also pushes the new value through exposureChannel, and a fling is forwarded to the view model as
 * a FlingEvent.
 */
package app.camera.fragment

import android.view.MotionEvent
import androidx.lifecycle.lifecycleScope
import app.camera.event.CameraUiEvent
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Gesture listener for the camera's focus ring and fling handling.
 */
class FocusGestureListener(
    private val host: GPUVideoRecorderFragment.CameraFragmentHost
) : android.view.GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        if (host.fragment.canFocus()) {
            // A null event falls back to the top-left corner, (0, 0).
            val x = e?.x ?: 0f
            val y = e?.y ?: 0f

            host.fragment.focusX = x
            host.fragment.focusY = y

            val recorder = host.fragment.recorder
            if (recorder != null) {
                // Each tap resets the exposure to 50, the middle of the range enforced in onScroll.
                host.fragment.exposurePercent = 50f

                // exposureScale is scaled by 50 and truncated before exposureOffset is added. For
                // example, a scale of 0.5 gives 25 plus the offset.
                val percent = (host.fragment.exposureScale * 50f).toInt()
                val progress = percent + host.fragment.exposureOffset

                // Message 6 carries progress as arg1 and 0 as arg2, and it is skipped when
                // cameraHandler is null.
                val request = recorder.cameraHandler
                if (request != null) {
                    request.sendMessage(
                        request.obtainMessage(
                            6,
                            progress,
                            0
                        )
                    )
                }

                val measuredWidth = host.fragment.binding.glViewContainer.width
                val measuredHeight = host.fragment.binding.glViewContainer.height

                // The container size and tap point are written onto the handler's fields before
                // message 3 is posted.
                val touchRequest = recorder.cameraHandler
                if (touchRequest != null) {
                    touchRequest.width = measuredWidth
                    touchRequest.height = measuredHeight
                    touchRequest.x = x
                    touchRequest.y = y
                    touchRequest.sendMessage(
                        touchRequest.obtainMessage(3)
                    )
                }
            }

            // This runs even when recorder is null, so the rectangle still appears; true is passed
            // here while onScroll passes false.
            host.fragment.positionFocusRect(
                host.fragment.binding.focusRect,
                x,
                y,
                host.fragment.exposurePercent,
                true
            )
            host.fragment.showFocusRect(host.fragment.binding.focusRect)
            // Returning true consumes the tap, while false lets it pass on when focusing is not
            // possible.
            return true
        }
        return false
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        if (host.fragment.isFocusAllowed) {
            host.fragment.exposurePercent += host.fragment.calculateFocusDelta(distanceX, distanceY)
            // Keeps exposurePercent within 0 to 100, so 95 plus a delta of 10 stays at 100.
            host.fragment.exposurePercent = min(100f, host.fragment.exposurePercent)
            host.fragment.exposurePercent = max(0f, host.fragment.exposurePercent)
            val focusRect = host.fragment.binding.focusRect
            host.fragment.positionFocusRect(
                focusRect,
                host.fragment.focusX,
                host.fragment.focusY,
                host.fragment.exposurePercent,
                false
            )
            // send can suspend, so it runs in the fragment's lifecycleScope; toInt truncates, so
            // 37.8 is sent as 37.
            host.fragment.lifecycleScope.launch {
                host.fragment.exposureChannel.send(host.fragment.exposurePercent.toInt())
            }
            host.fragment.showFocusRect(host.fragment.binding.focusRect)
        }
        // True is returned even when isFocusAllowed is false, so every scroll is consumed.
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // postValue delivers the event asynchronously; the return value still comes from the
        // superclass.
        host.fragment.viewModel.events.postValue(CameraUiEvent.FlingEvent(e1, e2, velocityX, velocityY))
        return super.onFling(e1, e2, velocityX, velocityY)
    }
}
