package app.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.camera.config.CameraConfig
import app.camera.event.CameraUiEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared by CameraActivity and its camera fragments. Each stream is read under the names its
 * callers use: events for CameraEventObserver, resolution changes for ResolutionObserver, saved
 * media for the thumbnail.
 */
class CameraViewModel : ViewModel() {
    /** each camera mode's config, keyed by its fragment's class name */
    val cameraConfigs = mutableMapOf<String, CameraConfig>()
    val configs get() = cameraConfigs

    val events = MutableLiveData<CameraUiEvent>()
    val countdown get() = events
    fun getCameraEvent() = events
    fun resolutionEvents(): LiveData<CameraUiEvent> = events

    /** only ResolutionChangeEvent */
    val preview = MutableLiveData<CameraUiEvent>()
    val resolutionEvents get() = preview
    fun ratios(): LiveData<CameraUiEvent> = preview

    val savedUris = MutableLiveData<Uri>()
    val photo get() = savedUris
    fun getCameraEvents(): LiveData<Uri> = savedUris

    /** a frame of a new recording */
    val recordingFrames = MutableLiveData<Bitmap>()

    private var captureTime = System.currentTimeMillis()

    /** Marks the time a capture begins; its file is named after it. */
    fun startCapture() {
        captureTime = System.currentTimeMillis()
    }

    fun outputDirectory(): String =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
            .apply { mkdirs() }.path

    private fun fileName(prefix: String, time: Long, extension: String) =
        prefix + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(time)) + extension

    fun createOutputFile() = File(outputDirectory(), fileName("IMG_", captureTime, ".jpg"))

    fun newVideoPath(): String = File(outputDirectory(), fileName("VID_", System.currentTimeMillis(), ".mp4")).path
}
