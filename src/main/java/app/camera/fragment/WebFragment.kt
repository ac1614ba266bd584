package app.camera.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import app.camera.databinding.FragmentWebviewBinding
import app.blur.ArgDelegate

/**
 * Shows a web view that loads the URL given in the fragment's arguments. The binding is inflated
 * lazily on first access and returned as the fragment's view, and the settings are applied in
 * onViewCreated just before the page loads.
 */
class WebFragment : BaseFragment() {
    /**
     * Inflation has no parent, and requireContext makes any access before the fragment is attached
     * throw.
     */
    private val binding by lazy {
        FragmentWebviewBinding.inflate(
            LayoutInflater.from(
                requireContext()
            )
        )
    }


    private val targetUri by ArgDelegate<String>()
    override val title: String
        get() {
            return "WebFragment"
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.webView.apply {
            // Setting a WebViewClient keeps link navigation inside this view instead of handing it
            // to another app.
            this.webViewClient = WebViewClient()
            this.webChromeClient = WebChromeClient()
            this.settings.domStorageEnabled = true
            // This setting exists only from API 26, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.settings.safeBrowsingEnabled = true
            }
            this.settings.databaseEnabled = true
            this.settings.javaScriptEnabled = true
            this.settings.loadsImagesAutomatically = true
            // The load comes after the settings so the first page already has JavaScript and DOM
            // storage enabled.
            loadUrl(targetUri)
        }
    }

    companion object
}
