package app.chat.ui

import app.model.ChatMessage
import app.model.SendMessageRequest
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a text message (also a contact card or a retried text): a local copy shows at once as
 * "sending", then is replaced by the server's message or marked failed (tap to retry).
 */
class SendTextAction(
    private val activity: ChatActivity,
    private val message: ChatMessage,
    private val replyPreview: ChatMessage?,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val body = message.body.orEmpty()
        if (body.isBlank() && message.msgtype == "m.text") return
        val local = activity.addLocalEcho(
            activity.newLocalMessage(message.msgtype, body, replyPreview).copy(
                contactUserId = message.contactUserId,
                contactUsername = message.contactUsername,
                contactDisplayName = message.contactDisplayName,
                contactAvatarUrl = message.contactAvatarUrl,
            )
        )
        activity.deliver(
            local.eventId,
            SendMessageRequest(
                msgtype = message.msgtype,
                body = body,
                replyToEventId = replyPreview?.eventId,
                contactUserId = message.contactUserId,
                contactUsername = message.contactUsername,
                contactDisplayName = message.contactDisplayName,
                contactAvatarUrl = message.contactAvatarUrl,
            ),
        )
    }
}
