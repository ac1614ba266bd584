package app.camera.event

/**
 * An event the activity hands to the current camera fragment through onEvent. Each fragment reads
 * an event under its own name: the later class of each chain is also the earlier one, so one event
 * reaches every kind of fragment.
 */
open class CameraEvent {
    /** ratio: 0 3:4, 1 full screen, 2 1:1 */
    open class AspectModeChanged(val value: Int) : CameraEvent()
    open class AspectRatioEvent(value: Int) : AspectModeChanged(value)
    class ShutterStateEvent(val state: Int) : AspectRatioEvent(state)

    /** an ImageCapture flash mode */
    open class FlashModeChanged(val flashMode: Int) : CameraEvent()
    class FlashModeEvent(val value: Int) : FlashModeChanged(value)

    /** timer seconds */
    open class TimerChanged(val value: Int) : CameraEvent()
    open class TimerChangedEvent(value: Int) : TimerChanged(value) {
        val time get() = value
    }

    open class HidePreview : CameraEvent()
    class HidePreviewEvent : HidePreview()

    /** linear zoom, 0 to 1 */
    open class ZoomChanged(val value: Float) : CameraEvent()
    class ZoomEvent(value: Float) : ZoomChanged(value)

    open class LensFacingEvent : CameraEvent()
    class Switch : LensFacingEvent()

    /** a video quality code */
    class VideoQualityEvent(val value: Int) : CameraEvent()

    class RecordProgressEvent(val progress: Int) : CameraEvent()
}
