package app.camera.animation

import android.text.style.ClickableSpan
import android.view.View
import com.torteren.camera.activity.SplashActivity
import com.torteren.camera.activity.WebViewActivity

/**
 * Handles clicks on the 'Privacy Policy' link in the disclaimer text.
 */
internal class PrivacyPolicySpan(private val activity: SplashActivity) : ClickableSpan() {
    /**
     * Every click opens the same fixed privacy page in WebViewActivity, started from the splash
     * activity.
     */
    override fun onClick(widget: View) {
        WebViewActivity.launch(activity, "https://legal.example/apprule/icamera_privacy_policy.html")
    }
}
