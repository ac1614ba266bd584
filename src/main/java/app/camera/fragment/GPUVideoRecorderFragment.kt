/*
 * Runs a GPUCameraRecorder inside a GLSurfaceView, choosing the video size from the current config
 * ratio and handing setup to CameraSetupJob once the lifecycle is started. Starts (onStart,
 * onCameraReady, finishRecording) go through applyVideoSize; stops, view destruction, and shutter
 * or switch events during a recording go through releaseRecorder, usually also raising
 * pendingRestart. Exposure values travel through a buffered channel whose single collector,
 * launched in init, scales them and forwards them to the recorder's handler. A shutter toggle
 * either stops an active recording or reads the current GL frame into a bitmap.
 */
package app.camera.fragment

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.camera.event.CameraEvent
import androidx.lifecycle.lifecycleScope
import app.camera.databinding.GpuFragmentBinding
import gpu.recorder.GPUCameraRecorder
import gpu.recorder.LensFacing
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch

open class GPUVideoRecorderFragment : AbsCameraFragment() {

    companion object {
        private const val ZERO_INDEX = 0
    }

    override fun getLayoutId() = 142

    override fun getPreviewContainer(): View = binding.glViewContainer

    override fun getLogTag() = "GPUVideoRecorderFrag"

    /**
     * Lazy, so the views are inflated on first access and every later access returns the same
     * binding.
     */
    val binding by lazy { GpuFragmentBinding.inflate(layoutInflater) }
    override val previewView get() = getPreviewContainer()
    override val focusView get() = binding.focusRect
    override fun onCameraReady() = startCamera()
    /**
     * captureBitmap here answers at once with a null bitmap, so this callback never receives a
     * frame.
     */
    override fun setBitmapCallback(p: (cameraFragment: AbsCameraFragment, result: Bitmap?) -> Unit) = captureBitmap(p)
    var glView: GLSurfaceView? = null
    var recorder: GPUCameraRecorder? = null
    var outputPath: String? = null
    var cameraFacing = LensFacing.BACK
    /**
     * applyVideoSize sets both size pairs to the same values for ratios 0, 1 and 2; these defaults
     * match ratio 0.
     */
    var videoWidth = 720
    var videoHeight = 960
    var targetWidth = 720
    var targetHeight = 960
    var focusX = 0f
    var focusY = 0f
    var exposurePercent = 50f
    /**
     * Capacity 10: up to ten values can wait for the collector in init before send suspends.
     */
    val exposureChannel = Channel<Int>(10)
    val eventEmitter by lazy { CameraFragmentEventEmitter(this) }
    var exposureOffset = ZERO_INDEX
    var exposureScale = 0f
    var pendingRestart = false
    /**
     * Delegated to pendingRestart through a property reference, so both names read and write one
     * flag.
     */
    var isFinishPending by this::pendingRestart
    /**
     * Null until startRecording stores its first path in outputPath.
     */
    val videoPath get() = outputPath
    var zoom = 0
    var zoomPercent = 0f

    // The names FocusGestureListener reads the focus members under
    val viewModel get() = configViewModel
    val isFocusAllowed get() = isFocusJobActive()
    fun calculateFocusDelta(distanceX: Float, distanceY: Float) = convertToPercent(distanceX, distanceY)
    fun positionFocusRect(focusRect: ImageView, x: Float, y: Float, size: Float, hasJob: Boolean) =
        drawFocusRect(focusRect, x, y, size, hasJob)
    fun showFocusRect(focusRect: ImageView) = dismissFocusRect(focusRect)

    /** rebuilds the recorder that a stop released */
    fun finishRecording() = startCamera()

    // What the recorder's listeners hold of this fragment
    class Owner(val fragment: GPUVideoRecorderFragment)
    class CameraFragmentHost(val fragment: GPUVideoRecorderFragment)

    /**
     * Launched at construction on lifecycleScope, so the collector runs until that lifecycle is
     * destroyed; consumeAsFlow allows only one collection, making this the channel's sole reader.
     */
    init {
        lifecycleScope.launch {
            // Each value is scaled and offset before it goes to the recorder's handler, e.g. 50 *
            // 0.5 + 10 = 35. With exposureScale 0 every value maps to exposureOffset. Values that
            // arrive while there is no recorder or no handler are consumed and lost.
            exposureChannel.consumeAsFlow().collect { value ->
                val exposure = (value.toFloat() * exposureScale).toInt() + exposureOffset
                recorder?.let { rec ->
                    rec.cameraHandler?.let { handler ->
                        handler.sendMessage(handler.obtainMessage(6, exposure, 0))
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    override fun onRecordingEvent(event: CameraEvent) {
        when (event) {
            is CameraEvent.ShutterStateEvent -> {
                currentConfig.ratio = event.state
                // pendingRestart is raised only after an actual release, so an idle shutter change
                // only updates the config.
                if (isRecording()) {
                    releaseRecorder()
                    pendingRestart = true
                }
            }
            is CameraEvent.TimerChangedEvent -> {
                currentConfig.timer = event.time
            }
            is CameraEvent.RecordProgressEvent -> {
                currentConfig.progress = event.progress
                // Messages 4 and then 5 go out only while the recorder's flashSupport flag is set; with no
                // recorder nothing is sent.
                recorder?.takeIf { it.flashSupport }?.run {
                    cameraHandler?.let { it.sendMessage(it.obtainMessage(4)) }
                    cameraHandler?.let { it.sendMessage(it.obtainMessage(5)) }
                }
            }
            is CameraEvent.Switch -> {
                // The lens flips only during a recording; when idle a Switch event changes nothing
                // here. Releasing first makes the next setup see the new facing.
                if (isRecording()) {
                    releaseRecorder()
                    cameraFacing = when (cameraFacing) {
                        LensFacing.BACK -> LensFacing.FRONT
                        else -> LensFacing.BACK
                    }
                    pendingRestart = true
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs before the focus image is cleared; the lazy binding still holds the old views, so
        // setImageBitmap(null) drops the bitmap from them.
        releaseRecorder()
        binding.focusRect.setImageBitmap(null)
    }

    override fun onStart() {
        super.onStart()
        // Pairs with onStop's release: each stop and start cycle tears down and then launches
        // setup again.
        applyVideoSize()
    }

    override fun onStop() {
        super.onStop()
        releaseRecorder()
    }

    override fun startCamera() {
        applyVideoSize()
    }

    override fun onRotate(rotation: Int) {
        orientation = rotation
        // Redraws the focus rect at the stored point for the new orientation and resends its exposure
        // through the channel.
        if (isFocusJobActive()) {
            val rect = binding.focusRect
            drawFocusRect(rect, focusX, focusY, exposurePercent, false)
            lifecycleScope.launch {
                // Sent from a new coroutine because send suspends when ten values are already
                // queued.
                exposureChannel.send(exposurePercent.toInt())
            }
            dismissFocusRect(rect)
        }
    }

    override fun onStopped() {
        releaseRecorder()
        pendingRestart = true
    }

    override fun captureBitmap(callback: (AbsCameraFragment, Bitmap?) -> Unit) {
        callback(this, null)
    }

    override fun toggleRecording() {
        recorder?.let {
            // While isRecording is set this stops through stop(). Otherwise a frame is read on the GL thread
            // and passed to CapturedBitmapHandler.
            if (it.isRecording) {
                it.stop()
            } else {
                val onCaptured = CapturedBitmapHandler(this)
                // Without a GL view nothing is queued and the handler is never invoked.
                glView?.let { view ->
                    view.queueEvent(SplashSubmitTask(view, this, onCaptured))
                }
            }
        }
    }

    /**
     * False with no recorder; this reads isStarted, not the isRecording flag that toggleRecording
     * and startRecording use.
     */
    override fun isRecording() =
        recorder?.isStarted ?: false

    override fun startRecording() {
        recorder?.let {
            if (!it.isRecording) {
                val path = configViewModel.newVideoPath()
                outputPath = path
                // isRecording is set right after posting, so a repeat call before the post runs does not
                // start twice.
                Handler().post { it.start(path) }
                it.isRecording = true
            }
        }
    }

    private fun applyVideoSize() {
        // Ratio 0 gives 720 x 960, 1 gives 720 x 1280, 2 gives 720 x 720; any other value keeps
        // the previous sizes.
        when (currentConfig.ratio) {
            0 -> {
                targetWidth = 720
                targetHeight = 960
                videoWidth = 720
                videoHeight = 960
            }
            1 -> {
                targetWidth = 720
                targetHeight = 1280
                videoWidth = 720
                videoHeight = 1280
            }
            2 -> {
                targetWidth = 720
                targetHeight = 720
                videoWidth = 720
                videoHeight = 720
            }
        }
        val recorderCallback = RecorderCallback(this)
        // Calls made before the fragment is started wait here; a fresh RecorderCallback goes to
        // each setup.
        lifecycleScope.launchWhenStarted {
            CameraSetupJob(this@GPUVideoRecorderFragment, recorderCallback).run()
        }
    }

    private fun releaseRecorder() {
        // Order: pause the GL view, stop and release the recorder, then detach the view; with
        // nothing held a repeat call only reassigns nulls.
        glView?.onPause()
        recorder?.run {
            stop()
            release()
        }
        recorder = null
        glView?.let { binding.glViewContainer.removeView(it) }
        glView = null
    }
}
