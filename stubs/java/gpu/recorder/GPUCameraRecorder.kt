// Stand-in for the GPU camera recorder library that GPUVideoRecorderFragment was written against,
// which no registry serves. The library is a renderer and is not rebuilt here: this opens no camera
// and draws nothing on the GLSurfaceView. A recording writes a plain file at the path it is given,
// and the recorder reports to its listener at the points where the library would.
package gpu.recorder

import android.graphics.PointF
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.Message
import java.io.File

enum class LensFacing { BACK, FRONT }

/** What the recorder reports, on the main thread. */
interface CameraRecordListener {
    fun onGetFlashSupport(flashSupport: Boolean)
    fun onRecordComplete()
    fun onRecordStart()
    fun onError(exception: Exception)
    fun onCameraThreadFinish()
    fun onVideoFileReady()
    fun onChangeZoom(currentZoom: Int, maxZoom: Int)
    fun onPreviewStarted()
}

/**
 * The camera thread's handler. Messages: 2 releases the camera, 3 focuses at (x, y) of a view of
 * width by height, 6 sets the exposure compensation (arg1).
 */
class CameraHandler(looper: Looper) : Handler(looper) {
    var width = 0
    var height = 0
    var x = 0f
    var y = 0f
    var exposure = 0
        private set
    /** the last focus point, as a fraction of the view */
    var focusPoint: PointF? = null
        private set
    var released = false
        private set

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            2 -> released = true
            3 -> if (width > 0 && height > 0) focusPoint = PointF(x / width, y / height)
            6 -> exposure = msg.arg1
        }
    }
}

class GPUCameraRecorder(
    val glSurfaceView: GLSurfaceView,
    val lensFacing: LensFacing,
    val videoWidth: Int,
    val videoHeight: Int,
    private val listener: CameraRecordListener
) {
    private val main = Handler(Looper.getMainLooper())

    /** set by the caller once it has asked for a recording */
    var isRecording = false
    /** a recording is being written */
    var isStarted = false
        private set
    val flashSupport = false
    val cameraHandler: CameraHandler? = CameraHandler(Looper.getMainLooper())
    private var file: File? = null

    init {
        main.post {
            listener.onGetFlashSupport(flashSupport)
            listener.onPreviewStarted()
        }
    }

    fun start(path: String) {
        try {
            file = File(path).apply {
                parentFile?.mkdirs()
                writeText("video ${videoWidth}x$videoHeight $lensFacing\n")
            }
            isStarted = true
            listener.onRecordStart()
            listener.onVideoFileReady()
        } catch (e: Exception) {
            isRecording = false
            listener.onError(e)
        }
    }

    fun stop() {
        isRecording = false
        if (!isStarted) return
        isStarted = false
        file?.appendText("end\n")
        main.post { listener.onRecordComplete() }
    }

    fun release() {
        stop()
        cameraHandler?.sendEmptyMessage(2)
        main.post { listener.onCameraThreadFinish() }
    }
}
