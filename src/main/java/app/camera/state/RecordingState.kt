package app.camera.state

/** Whether a video mode is recording; CameraEventObserver shows the screen for each. */
enum class RecordingState {
    IDLE, RECORDING
}
