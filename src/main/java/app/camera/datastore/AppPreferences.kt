package app.camera.datastore

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture

/**
 * Every stored setting of the app. Where two names stand for one setting they share a key.
 */
object AppPreferences {
    var screenSizeSaved: Boolean by PreferenceProperty("screenSizeSaved", false)
    var screenWidth: Int by PreferenceProperty("screenWidth", 0)
    var screenHeight: Int by PreferenceProperty("screenHeight", 0)
    /** the full-screen ratio's preview height: the screen's */
    val customHeightPref: Int by PreferenceProperty("screenHeight", 0)

    var gdprChecked: Boolean by PreferenceProperty("gdprChecked", false)
    var consentGiven: Boolean by PreferenceProperty("gdprChecked", false)
    var androidId: String by PreferenceProperty("androidId", "")

    var codecChecked: Boolean by PreferenceProperty("codecChecked", false)
    var frontSupports60Fps: Boolean by PreferenceProperty("frontSupports60Fps", false)
    var rearSupports60Fps: Boolean by PreferenceProperty("rearSupports60Fps", false)
    var frontSupports4K: Boolean by PreferenceProperty("frontSupports4K", false)
    var rearSupports4K: Boolean by PreferenceProperty("rearSupports4K", false)

    /** photo quality codes: 0 high, 1 medium, 2 low */
    var rearCameraPhotoQuality: Int by PreferenceProperty("rearCameraPhotoQuality", 0)
    var frontCameraPhotoQuality: Int by PreferenceProperty("frontCameraPhotoQuality", 0)
    /** video quality codes: 0 4K, 1 1080p, 2 720p, 3 480p */
    var rearCameraVideoQuality: Int by PreferenceProperty("rearCameraVideoQuality", 1)
    var frontCameraVideoQuality: Int by PreferenceProperty("frontCameraVideoQuality", 1)
    /** whether the stored video quality of that lens is used */
    var backFlipped: Boolean by PreferenceProperty("backFlipped", true)
    var frontFlipped: Boolean by PreferenceProperty("frontFlipped", true)

    /** seconds: 0, 3, 5 or 10 */
    var timer: Int by PreferenceProperty("timer", 0)
    /** seconds: 6, 15 or 30 */
    var timerShortVideo: Int by PreferenceProperty("shortVideoLength", 15)
    var shortVideoLength: Int by PreferenceProperty("shortVideoLength", 15)
    var defaultCamera: Int by PreferenceProperty("defaultCamera", CameraSelector.LENS_FACING_BACK)
    /** 0 1x, 1 2x, 2 3x */
    var zoom: Int by PreferenceProperty("zoom", 0)
    var flash: Int by PreferenceProperty("flash", ImageCapture.FLASH_MODE_AUTO)

    var launchCount: Int by PreferenceProperty("launchCount", 0)
    var versionInstalledCount: Int by PreferenceProperty("versionInstalledCount", 0)
    var cancelRating: Boolean by PreferenceProperty("cancelRating", false)
    var rateStarHistory: String by PreferenceProperty("rateStarHistory", "")
    val ranking = PreferenceProperty("ranking", false)
}
