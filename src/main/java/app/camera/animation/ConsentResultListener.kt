package app.camera.animation

import android.view.KeyEvent
import app.dialog.ConsentCallback
import app.camera.datastore.AppPreferences
import com.torteren.camera.activity.SplashActivity

/**
 * A listener to handle user interaction with the consent dialog.
 */
internal class ConsentResultListener(private val activity: SplashActivity) : ConsentCallback {

    /**
     * Any value other than KEYCODE_BACK, including unexpected ones, counts as consent.
     */
    override fun onConsentResult(choice: Int) {
        // Back closes the app; any other result records consent and continues.
        if (choice != KeyEvent.KEYCODE_BACK) {
            AppPreferences.consentGiven = true
            activity.launchCameraApp()
        } else {
            activity.finish()
        }
    }
}
