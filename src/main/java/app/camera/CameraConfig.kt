package app.camera

import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import androidx.camera.core.CameraSelector
import androidx.camera.video.Quality
import app.camera.common.AppContext
import app.camera.datastore.AppPreferences

/**
 * The camera screen's global state: the lens in use (under each name its callers read), the stored
 * settings it starts from, and the resolutions of the quality codes.
 */
object CameraConfig {
    var cameraSelector: CameraSelector =
        if (AppPreferences.defaultCamera == CameraSelector.LENS_FACING_FRONT) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA
    val selector get() = cameraSelector
    val defaultCameraSelector get() = cameraSelector
    val facing get() = cameraSelector
    val mode get() = cameraSelector

    /** The settings screen's stored choices, as the camera screen reads them. */
    object settings {
        val zoomLevel get() = AppPreferences.zoom
        val flashLevel get() = AppPreferences.flash
        val timerLevel get() = AppPreferences.timer
        var facing: Int
            get() = AppPreferences.defaultCamera
            set(value) { AppPreferences.defaultCamera = value }
    }

    /** The mode-wide config the controls show across pages. */
    val config = app.camera.config.CameraConfig()

    /** Photo quality code of each lens: 0 high, 1 medium, 2 low. */
    object resolutions {
        val front get() = AppPreferences.frontCameraPhotoQuality
        val back get() = AppPreferences.rearCameraPhotoQuality
    }

    /** Video quality code of each lens: 0 4K, 1 1080p, 2 720p, 3 480p. */
    object videoQualities {
        val front get() = AppPreferences.frontCameraVideoQuality
        val back get() = AppPreferences.rearCameraVideoQuality
    }

    data class Resolution(val width: Int, val height: Int)

    /** One camera's output sizes for a use ("image" or "video"), as the probe writes them. */
    data class ResolutionReport(val lensFacing: Int, val type: String, val sizes: List<Resolution>)

    private val qualities = listOf(
        Resolution(3840, 2160), Resolution(1920, 1080), Resolution(1280, 720), Resolution(720, 480)
    )

    /** The size of a video quality code; an unknown code gives 1080p. */
    fun getResolution(quality: Int) = qualities.getOrElse(quality) { qualities[1] }

    /** The recording quality of a video quality code; an unknown code gives 1080p. */
    fun sizeFor(quality: Int): Quality = listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD).getOrElse(quality) { Quality.FHD }

    /** A lens supports every quality when the probe found it can record 4K. */
    fun checkCameraSupport(lensFacing: Int) =
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) AppPreferences.frontSupports4K
        else AppPreferences.rearSupports4K

    /** Whether the device has a camera of this facing (CameraCharacteristics.LENS_FACING_*). */
    fun hasCamera(lensFacing: Int) = AppContext.application.packageManager.hasSystemFeature(
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) PackageManager.FEATURE_CAMERA_FRONT
        else PackageManager.FEATURE_CAMERA
    )
}
