/*
 * When invoked, sends a new CameraEvent to the listener's fragment, then cancels that fragment's
 * pending focus job.
 */
package app.camera.animation

import app.camera.event.CameraEvent
import app.camera.fragment.AbsCameraFragment
import com.torteren.camera.activity.CameraActivity.ActivityEventListener

class CameraStartAction(private val listener: ActivityEventListener, fragment: AbsCameraFragment) : () -> Unit {
    override fun invoke() {
        listener.fragment.onEvent(CameraEvent())
        listener.fragment.cancelFocusJob()
    }
}
