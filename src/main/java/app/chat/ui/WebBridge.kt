/*
 * Exposes methods that the meeting page's JavaScript calls on the WebView's bridge thread. Each
 * method except config only launches an action on the host's scope. config returns the room,
 * meeting, entry and title values as JSON directly.
 */
package app.chat.ui

import android.webkit.JavascriptInterface
import kotlinx.coroutines.launch

/** JavaScript bridge exposed to the meeting page. */
class WebBridge(@JvmField val host: MeetingWindow) {

    @JavascriptInterface
    fun request(id: String, operation: String, payload: String) {
        // Ids that are not 1 to 10 ASCII digits are dropped silently, and no action is launched.
        if (!Regex("[0-9]{1,10}").matches(id)) return
        host.scope.launch(block = WebRequestAction(operation, host, id, payload, null))
    }
    @JavascriptInterface fun close() { host.scope.launch(block = MeetingCloseAction(host, null)) }
    @JavascriptInterface fun back() { host.scope.launch(block = MeetingLeaveAction(host, null)) }
    @JavascriptInterface fun config(): String = host.gson.toJson(
        mapOf(
            "roomId" to host.roomId,
            "meetingId" to host.meetingId,
            "creationEntry" to host.creationEntry,
            "title" to host.title
        )
    )
    @JavascriptInterface fun joined() { host.scope.launch(block = MeetingJoinedAction(host, null)) }
    @JavascriptInterface fun minimize() { host.scope.launch(block = MeetingMinimizeAction(host, null)) }
    @JavascriptInterface fun ended() { host.scope.launch(block = MeetingEndedAction(host, null)) }
}
