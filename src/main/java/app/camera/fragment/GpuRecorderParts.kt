package app.camera.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.opengl.GLSurfaceView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.viewmodel.CameraViewModel
import gpu.recorder.GPUCameraRecorder

// The GPU recorder mode's helpers (GPUVideoRecorderFragment).

/** Builds the recorder for a new GL view, at the fragment's lens and video size. */
internal class RecorderCallback(private val fragment: GPUVideoRecorderFragment) : (GLSurfaceView) -> Unit {
    override fun invoke(view: GLSurfaceView) {
        fragment.recorder = GPUCameraRecorder(
            view, fragment.cameraFacing, fragment.videoWidth, fragment.videoHeight,
            CameraCallbacks(GPUVideoRecorderFragment.Owner(fragment))
        )
    }
}

/** Replaces the recorder: a new GL view, and a recorder built for it. */
internal class CameraSetupJob(
    private val fragment: GPUVideoRecorderFragment,
    private val recorderCallback: RecorderCallback
) {
    fun run() {
        fragment.recorder?.release()
        CameraViewSetupCoroutine(fragment, recorderCallback)()
    }
}

/** Hands the GL view's touches to the focus and fling gestures. */
internal class CameraGestureListener(container: View, setup: CameraViewSetupCoroutine) : View.OnTouchListener {
    private val detector = GestureDetector(
        container.context,
        FocusGestureListener(GPUVideoRecorderFragment.CameraFragmentHost(setup.fragment))
    )

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent) = detector.onTouchEvent(event)
}

/** Saves a frame read from the GL view as a photo. */
class CapturedBitmapHandler(private val fragment: GPUVideoRecorderFragment) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        bitmap?.let { imageCaptureCoroutine(it, fragment, it) }
    }
}

/** Gives the recorder mode's events a source: the fragment they come from. */
class CameraFragmentEventEmitter(val fragment: GPUVideoRecorderFragment)

object Camera1Config {
    /**
     * Writes the bitmap as a JPEG to the next photo file, turned upright for the device's
     * orientation in degrees, and reports the file's Uri, or null when it could not be written.
     */
    fun saveBitmap(viewModel: CameraViewModel, callback: (Uri?) -> Unit, bitmap: Bitmap, orientation: Int) {
        val file = viewModel.createOutputFile()
        val upright = if (orientation == 0) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(-orientation.toFloat()) }, true
        )
        callback(runCatching {
            file.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            Uri.fromFile(file)
        }.getOrNull())
    }
}
