/*
 * Shows one web page inside the app, taking the toolbar title and the page address from the
 * launching intent's extras. The page loads in a WebView with JavaScript and DOM storage turned
 * on, and a progress bar follows the loading until it is done.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.clicks.ClickHandler
import app.core.LayoutHelper
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar

/** In-app browser for a link: extras "title" and "url"; the toolbar's back closes it (ClickHandler kind 17). */
class WebViewActivity : BaseActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        LayoutHelper.applyInsets(this, listOf<View>(toolbar), findViewById<View>(R.id.webView))
        toolbar.title = intent.getStringExtra("title").orEmpty()
        toolbar.setNavigationOnClickListener(ClickHandler(17, this))
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // link to another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar hides at 100 and shows again when a later page load reports a lower
                // value.
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        // When the "url" extra is missing, this loads an empty string.
        webView.loadUrl(intent.getStringExtra("url").orEmpty())
    }

    override fun onDestroy() {
        // This frees the WebView's resources before the activity finishes tearing down.
        webView.destroy()
        super.onDestroy()
    }
}
