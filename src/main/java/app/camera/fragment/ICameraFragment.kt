package app.camera.fragment

import android.graphics.Bitmap
import app.camera.event.CameraEvent

/**
 * What the camera screen asks of each mode's fragment. A mode overrides what it does; the rest
 * keeps these defaults.
 */
interface ICameraFragment {
    /** the shutter: a photo mode takes a picture, a video mode starts or stops recording */
    fun onShutterClicked() = toggleRecording()
    fun toggleRecording() {}
    fun startRecording() {}
    fun isRecording() = false
    /** stops a running recording; true when there was one */
    fun stopActiveRecording() = false
    /** true when the fragment took the back press */
    fun handleBackPressed() = stopActiveRecording()
    fun onBackPressedHandled() = handleBackPressed()
    /** the shutter's long press */
    fun show() = onRecordClicked()
    fun onRecordClicked() {}
    fun isPreviewBound() = false
    fun startCamera() {}
    fun captureBitmap(callback: (AbsCameraFragment, Bitmap?) -> Unit) {}
    fun onRecordingEvent(event: CameraEvent) {}
    fun onRotate(rotation: Int) {}
    /** the camera was stopped from outside */
    fun onStopped() {}
}
