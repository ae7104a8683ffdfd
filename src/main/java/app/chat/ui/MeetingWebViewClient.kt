package app.chat.ui

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URI

/**
 * Keeps the meeting WebView on the meeting page: pages of the meeting host load in place, any
 * other link opens outside the app. The address of the page being shown is kept in
 * [MeetingWindow.meetingUri], which decides whether the page's bridge requests are served.
 */
class MeetingWebViewClient(private val meeting: MeetingWindow) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri.host == MEETING_HOST) return false
        runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        meeting.meetingUri = url?.let { runCatching { URI(it) }.getOrNull() }
    }

    companion object {
        const val MEETING_HOST = "meeting.local"
    }
}
