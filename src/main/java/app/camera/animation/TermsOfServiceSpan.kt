package app.camera.animation

import android.text.style.ClickableSpan
import android.view.View
import com.torteren.camera.activity.SplashActivity
import com.torteren.camera.activity.WebViewActivity

/**
 * Handles clicks on the 'Terms of Service' link in the disclaimer text.
 */
internal class TermsOfServiceSpan(private val activity: SplashActivity) : ClickableSpan() {
    /**
     * Every click opens the same fixed terms page in WebViewActivity, started from the splash
     * activity.
     */
    override fun onClick(widget: View) {
        WebViewActivity.launch(activity, "https://legal.example/apprule/icamera_terms_of_service.html")
    }
}
