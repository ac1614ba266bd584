/*
 * Answers a permission dialog's positive button by opening the system details screen for this app
 * and then dismissing that dialog. PermissionResultCallback builds it when a denied permission may
 * no longer show a rationale.
 */
package app.camera.animation

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.dialog.ConsentCallback
import app.dialog.PermissionDialogFragment
import com.torteren.camera.activity.CameraActivity

class AppSettingsListener(
    private val dialog: PermissionDialogFragment,
    private val activity: CameraActivity
) : ConsentCallback {
    override fun onPositiveClick(which: Int) {
        with(activity) {
            val intent =
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

                    data = Uri.fromParts(
                        "package",
                        applicationContext.packageName, null
                    )
                }

            // A launch failure is only printed, so the dialog below is dismissed either way.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            dialog.dismissDialog(false, false)
        }
    }
}
