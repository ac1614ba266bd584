package app.camera.orientation

/**
 * The device's orientation band, with the rotation in degrees that keeps the views upright in it;
 * the fragments are given the same value.
 */
enum class DeviceOrientation(val degrees: Int) {
    PORTRAIT(0), LANDSCAPE(-90), PORTRAIT_REVERSE(180), LANDSCAPE_REVERSE(90)
}
