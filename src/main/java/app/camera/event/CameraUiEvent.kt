package app.camera.event

import android.view.MotionEvent
import app.camera.state.RecordingState

/**
 * What the camera fragments report to the activity through CameraViewModel.
 */
sealed class CameraUiEvent {
    class FlingEvent(val e1: MotionEvent?, val e2: MotionEvent?, val velocityX: Float, val velocityY: Float) : CameraUiEvent()
    class ShutterStateEvent(val state: RecordingState) : CameraUiEvent()
    /** permissions to ask for */
    class ResultListEvent(val permissions: List<String>) : CameraUiEvent()
    class RecordingTimeEvent(val seconds: Long) : CameraUiEvent()
    /** 0 starts a short video, 100 ends it, -2 resets; anything else is the progress in percent */
    class RecordProgressEvent(val progress: Int) : CameraUiEvent()
    /** -1 starts a countdown, -2 ends it; anything else is the number to show */
    class CountdownEvent(val count: Int, val startRecording: Boolean = true) : CameraUiEvent()
    /** type 1 photo preview with its photo quality, type 2 video with its video quality code */
    class ResolutionChangeEvent(val type: Int, val resolution: Int) : CameraUiEvent()
}
