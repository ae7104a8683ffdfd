package app.chat.ui

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * A request of the meeting page (MeetingNative.request(id, operation, payload)): the payload
 * object, with "action" = [operation], is sent to POST api/rooms/{roomId}/meeting and the answer
 * goes back to the page as `window.meetingNativeResponse(id, ok, data)`, data being the server's
 * JSON or `{"error": message}`. Only the meeting page itself is served.
 */
class WebRequestAction(
    private val operation: String,
    private val meeting: MeetingWindow,
    private val id: String,
    private val payload: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (meeting.destroyed) return
        if (meeting.meetingUri?.host != MeetingWebViewClient.MEETING_HOST) {
            respond(false, error("请求来源无效"))
            return
        }
        val body = runCatching { JsonParser.parseString(payload).asJsonObject }.getOrNull() ?: JsonObject()
        body.addProperty("action", operation)
        val result = meeting.repository.meetingRequest(meeting.roomId, body)
        if (meeting.destroyed) return
        result
            .onSuccess { respond(true, it) }
            .onFailure { respond(false, error(it.message ?: "会议请求失败")) }
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun respond(ok: Boolean, data: JsonObject) {
        // id is 1 to 10 digits (checked by WebBridge), so it goes into the script as a number.
        meeting.webView.evaluateJavascript(
            "window.meetingNativeResponse && window.meetingNativeResponse($id, $ok, ${meeting.gson.toJson(data)})",
            null
        )
    }
}
