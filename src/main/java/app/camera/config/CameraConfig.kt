package app.camera.config

import app.camera.datastore.AppPreferences

/**
 * One camera mode's state. Each value is read under the several names its callers use: the ratio
 * (0 3:4, 1 full screen, 2 1:1), the ImageCapture flash mode, and the timer in seconds; flash, timer
 * and zoom start from the stored settings.
 */
class CameraConfig {
    var ratio = 0
    var previewRatio by this::ratio
    var previewMode by this::ratio
    var aspectMode by this::ratio
    var ratioLevel by this::ratio
    var previewSize by this::ratio

    var flashMode = AppPreferences.flash
    var flashLevel by this::flashMode
    var iconLevel by this::flashMode

    var timer = AppPreferences.timer
    var timerLevel by this::timer
    var captureMode by this::timer

    var zoomLevel = AppPreferences.zoom
    var progress = 0
}
