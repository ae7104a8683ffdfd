package app.chat.ui

import android.webkit.JavascriptInterface
import app.concurrency.CoroutineLauncher

/** JavaScript bridge exposed to the meeting page. */
class WebBridge(@JvmField val host: MeetingWindow) {

    /**
     * Page JavaScript calls this on a WebView background thread, so the work is handed to
     * host.scope.
     */
    @JavascriptInterface
    fun request(id: String, operation: String, payload: String) {
        // An id that is not 1 to 10 ASCII digits is dropped without any reply to the page.
        if (!Regex("[0-9]{1,10}").matches(id)) return
        CoroutineLauncher.launchTask(host.scope, null, WebRequestAction(operation, host, id, payload, null), 3)
    }
    @JavascriptInterface fun close() { CoroutineLauncher.launchTask(host.scope, null, MeetingCloseAction(host, null), 3) }
    @JavascriptInterface fun back() { CoroutineLauncher.launchTask(host.scope, null, MeetingLeaveAction(host, null), 3) }
    /**
     * Returns the meeting fields to the page as one JSON object string.
     */
    @JavascriptInterface fun config(): String = host.gson.toJson(
        mapOf(
            "roomId" to host.roomId,
            "meetingId" to host.meetingId,
            "creationEntry" to host.creationEntry,
            "title" to host.title
        )
    )
    @JavascriptInterface fun joined() { CoroutineLauncher.launchTask(host.scope, null, MeetingJoinedAction(host, null), 3) }
    @JavascriptInterface fun minimize() { CoroutineLauncher.launchTask(host.scope, null, MeetingMinimizeAction(host, null), 3) }
    @JavascriptInterface fun ended() { CoroutineLauncher.launchTask(host.scope, null, MeetingEndedAction(host, null), 3) }
}
