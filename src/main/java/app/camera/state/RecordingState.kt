package app.camera.state

/**
 * The order is read by CameraEventObserver through ordinal: IDLE is 0, RECORDING is 1.
 */
enum class RecordingState {
    IDLE, RECORDING
}
