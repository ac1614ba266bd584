/*
 * Receives the results of a multiple-permission request and handles each group. Granted
 * permissions are logged, and a granted RECORD_AUDIO tells the camera fragment it is ready. If any
 * were denied, one PermissionDialogFragment is shown under the tag PermissionRequestDialog. It is
 * a retry dialog wired to PermissionRetryListener when every denied permission may still show a
 * rationale, and otherwise a settings dialog wired to AppSettingsListener.
 */
package app.camera.animation

import android.Manifest
import android.util.Log
import androidx.activity.result.ActivityResultCallback
import app.dialog.PermissionDialogFragment
import com.torteren.camera.R
import com.torteren.camera.activity.CameraActivity

class PermissionResultCallback(
    private val activity: CameraActivity
) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(results: Map<String, Boolean>) {
        with(results) {
            // The map is split by value. For example, {CAMERA=true, RECORD_AUDIO=false} gives
            // granted [CAMERA] and denied [RECORD_AUDIO].
            val grantedList = filterValues { it }.keys.toList()
            val deniedList = filterValues { !it }.keys.toList()

            grantedList.toList().run { if (isEmpty()) null else this }
                ?.forEach {
                    Log.d("CameraActivity", it)

                    // Only RECORD_AUDIO triggers onCameraReady; a granted CAMERA alone does not,
                    // and a missing fragment skips the call.
                    if (it == Manifest.permission.RECORD_AUDIO) {
                        activity.cameraFragment?.onCameraReady()
                    }
                }

            deniedList.toList().run { if (isEmpty()) null else this }
                ?.let {
                    // all is true only if each denied permission can still show a rationale. For
                    // example, denied [CAMERA, RECORD_AUDIO] with a rationale for CAMERA alone
                    // leads to the settings dialog.
                    with(it) {
                        // 全部權限仍可顯示說明時再次請求，否則引導至應用程式設定
                        if (all { permission ->
                                activity.shouldShowRequestPermissionRationale(
                                    permission
                                )
                            }
                        ) {
                            PermissionDialogFragment.newInstance(
                                "",
                                activity.getString(
                                    R.string.permission_setting_title
                                ),
                                activity.getString(
                                    R.string.permission_grant
                                )
                            ).apply {
                                // The retry listener requests exactly the denied list it again,
                                // never the granted ones.
                                listener = PermissionRetryListener(
                                    this,
                                    this@PermissionResultCallback.activity,
                                    it
                                )
                                show(
                                    this@PermissionResultCallback.activity.supportFragmentManager,
                                    "PermissionRequestDialog"
                                )
                            }
                        } else {
                            PermissionDialogFragment.newInstance(
                                activity.getString(
                                    R.string.permission_setting_title
                                ),
                                activity.getString(
                                    R.string.permission_setting_msg
                                ),
                                activity.getString(
                                    R.string.permission_setting_cta
                                )
                            ).apply {
                                // This listener opens this app's details screen in system settings
                                // and then dismisses the dialog.
                                listener = AppSettingsListener(this, this@PermissionResultCallback.activity)
                                show(
                                    this@PermissionResultCallback.activity.supportFragmentManager,
                                    "PermissionRequestDialog"
                                )
                            }
                        }
                    }
                }
        }
    }
}
