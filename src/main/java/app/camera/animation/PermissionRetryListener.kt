/*
 * Answers the retry dialog's positive button by asking the activity again for the denied
 * permissions it was given, then dismissing the dialog it belongs to.
 */
package app.camera.animation

import app.dialog.ConsentCallback
import app.dialog.PermissionDialogFragment
import com.torteren.camera.activity.CameraActivity

class PermissionRetryListener(
    private val dialog: PermissionDialogFragment,
    private val activity: CameraActivity,
    private val permissions: List<String>
) : ConsentCallback {
    override fun onPositiveClick(which: Int) {
        activity.requestPermissions(permissions)
        dialog.dismissDialog(false, false)
    }
}
