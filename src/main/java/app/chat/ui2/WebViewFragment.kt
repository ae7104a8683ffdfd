/*
 * Fragment whose whole view is a WebView built in code. It loads the "url" argument with
 * JavaScript and DOM storage on. The plain WebViewClient keeps link navigation inside the view.
 * `requireArguments` throws if the fragment has no argument bundle.
 */
package app.chat.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

class WebViewFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val webView = WebView(requireContext())
        webView.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        val url = requireArguments().getString("url")
        // A missing "url" key loads an empty string.
        webView.loadUrl(url ?: "")
        return webView
    }
}
