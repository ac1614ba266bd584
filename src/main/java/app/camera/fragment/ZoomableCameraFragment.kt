/*
 * Turns touch gestures on a camera preview into CameraX focus and exposure commands. A single tap
 * starts an autofocus action at the tapped point and draws a focus rectangle there. When a camera
 * control exists, further taps stay blocked until the returned future's listener re-enables them.
 * While a focus job is active, scrolling shifts an exposure percentage clamped to 0..100 and sends
 * it into a bounded channel. A coroutine started at construction drains that channel and turns
 * each value into a compensation index.
 */
package app.camera.fragment

import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.view.PreviewView
import androidx.lifecycle.lifecycleScope
import app.camera.CameraConfig
import app.camera.event.CameraUiEvent
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

abstract class ZoomableCameraFragment : AbsCameraFragment() {
    protected var cameraControl: CameraControl? = null
    /**
     * Kept within 0..100 by onScroll; it starts at 50 and is reset to 50 by applyCameraSelector.
     */
    private var exposurePercent = 50F
    /**
     * Subclasses set this and exposureScale; while both stay 0, every index sent is 0.
     */
    protected var exposureOffset = 0
    protected var exposureScale = 0F
    private var focusEnabled = true
    private var focusX = 0F
    private var focusY = 0F
    /**
     * With capacity 10, a send suspends once ten values are waiting rather than dropping any.
     */
    private val exposureChannel = Channel<Int>(10)

    protected val gestureDetector : GestureDetector by lazy {
        GestureDetector(requireContext(),
            CameraGestureListener(this))
    }

    init {
        // Maps the 0..100 slider progress to an exposure compensation index
        lifecycleScope.launch {
            exposureChannel.receiveAsFlow().collect { progress ->
                val newProgress = (progress * exposureScale).toInt() + exposureOffset
                // With no camera control bound, the value is consumed and discarded.
                cameraControl?.setExposureCompensationIndex(newProgress)
            }
        }
    }

    class CameraGestureListener(private val fragmentRef : ZoomableCameraFragment): GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // postValue hands the event to observers later on the main thread; the super call
            // returns false.
            fragmentRef.configViewModel.getCameraEvent().postValue(CameraUiEvent.FlingEvent(e1, e2, velocityX, velocityY))
            return super.onFling(e1, e2, velocityX, velocityY)
        }
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            if (fragmentRef.isFocusJobActive()) {
                // Example: 95 plus a converted drag of 10 gives 105, which the next line clamps to
                // 100.
                fragmentRef.exposurePercent += fragmentRef.convertToPercent(distanceX, distanceY)
                fragmentRef.exposurePercent = min(100F, fragmentRef.exposurePercent)
                fragmentRef.exposurePercent = max(0F, fragmentRef.exposurePercent)
                fragmentRef.drawFocusRect(fragmentRef.getFocusView(), fragmentRef.focusX, fragmentRef.focusY, fragmentRef.exposurePercent, false)
                fragmentRef.lifecycleScope.launch {
                    fragmentRef.exposureChannel.send(fragmentRef.exposurePercent.toInt())
                }
                fragmentRef.dismissFocusRect(fragmentRef.getFocusView())
            }
            // Every scroll is reported as consumed, even when no focus job is active.
            return true
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            if (fragmentRef.canFocus() && fragmentRef.focusEnabled) {
                // Blocks further taps until the focus future completes; only its listener sets
                // this back to true. Without a bound camera there is no future, and taps stay on.
                fragmentRef.focusEnabled = fragmentRef.cameraControl == null
                // Precondition: getPreviewView must return a PreviewView here, because this cast
                // is not a safe one.
                val focusPoint = (fragmentRef.getPreviewView() as PreviewView).meteringPointFactory
                    .createPoint(e?.x ?: 0f, e?.y ?: 0f)
                // Only autofocus is requested, and CameraX cancels it after three seconds.
                val focusAction = FocusMeteringAction.Builder(focusPoint, FocusMeteringAction.FLAG_AF)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS)
                    .build()

                val future:
                    ListenableFuture<FocusMeteringResult>? =
                    fragmentRef.cameraControl?.startFocusAndMetering(focusAction)

                // The listener runs on completion, whether focusing succeeded or failed, so taps
                // are always re-enabled once the future finishes.
                future?.addListener({
                    fragmentRef.focusEnabled = true
                    fragmentRef.dismissFocusRect(fragmentRef.getFocusView())
                }, fragmentRef.executor)

                // A null event places the focus point at 0,0.
                fragmentRef.focusX = e?.x ?: 0f
                fragmentRef.focusY = e?.y ?: 0f
                fragmentRef.drawFocusRect(fragmentRef.getFocusView(), fragmentRef.focusX, fragmentRef.focusY, fragmentRef.exposurePercent, true)
                return true
            }
            // Returning false reports the tap as unhandled while focus is unavailable or busy.
            return false
        }

    }

    override fun setOrientation(orientation: Int) {
        super.setOrientation(orientation)
        // After a rotation, the rectangle is redrawn and the current exposure is sent again.
        if (isFocusJobActive()) {
            drawFocusRect(getFocusView(), focusX, focusY, exposurePercent, false)
            lifecycleScope.launch {
                exposureChannel.send(exposurePercent.toInt())
            }
            dismissFocusRect(getFocusView())
        }
    }

    override fun onCameraReady() {
        // The preview size is passed as both the mode and the ratio arguments.
        applyCameraSelector(CameraConfig.defaultCameraSelector,
                            getCameraSettings().previewSize,
                            getCameraSettings().previewSize)
    }

    override fun setBitmapCallback(callback: (AbsCameraFragment, Bitmap?) -> Unit) {
        (getPreviewView() as? PreviewView)?.let {
            // The callback receives null when the preview has no frame, and it is not called at
            // all if the view is not a PreviewView.
            callback(this@ZoomableCameraFragment, it.bitmap)
        }
    }



    open fun applyCameraSelector(cameraSelector: CameraSelector,
                                 mode: Int,
                                 ratio: Int) {
        // Overrides must call super to keep this reset to the midpoint.
        exposurePercent = 50F
    }
}
