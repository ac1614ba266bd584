package app.camera.animation

import android.view.View
import com.torteren.camera.activity.CameraActivity

/**
 * Handles a long click in [CameraActivity] by forwarding it to the current fragment.
 *
 * Architecture Responsibilities:
 * - Delegates to [CameraActivity.currentFragment]
 */
internal class ModeLongClickListener(private val activity: CameraActivity) : View.OnLongClickListener {

    /**
     * Delegates the long click event handling to the current fragment, if any.
     *
     * @return `true` indicating the long click has been consumed.
     */
    override fun onLongClick(v: View): Boolean {
        // With no current fragment, the long click is still consumed, so no normal click follows
        // it.
        activity.currentFragment?.show()
        // Return true to indicate that the long click has been consumed.
        return true
    }
}
