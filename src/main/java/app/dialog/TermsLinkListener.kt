/*
 * Opens one fixed terms page in WebViewActivity for any link click, ignoring the clicked url. It
 * does nothing when the fragment has no context.
 */
package app.dialog

import app.blur.ClickableLinkMovementMethod
import com.torteren.camera.activity.WebViewActivity

class TermsLinkListener(private val owner: GdprContentAdapter) : ClickableLinkMovementMethod.LinkClickListener {

    override fun onLinkClicked(url: String) {
        owner.fragment.context?.let {
            WebViewActivity.launch(it, "https://terms.example/apprule/terms_of_service.html")
        }
    }
}
