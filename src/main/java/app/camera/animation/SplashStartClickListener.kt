package app.camera.animation

import android.view.View
import app.camera.datastore.AppPreferences
import com.torteren.camera.activity.SplashActivity

/**
 * Handles user interaction on the 'Start' button.
 * Marks that consent has been given and initiates navigation to the camera screen.
 *
 * Architecture Responsibilities:
 * - Marks the consent state in [AppPreferences].
 * - Initiates the navigation to the next screen.
 */
internal class SplashStartClickListener(private val activity: SplashActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // The flag is set before launching, which matches the consent path in ConsentResultListener.
        AppPreferences.consentGiven = true
        activity.launchCameraApp()
    }
}
