/*
 * Sends a favourite GIF without an upload. The GIF's stored mediaUrl goes straight into both the
 * local echo and the request, with type m.gif, body 图片 and MIME type image/gif.
 */
package app.chat.ui

import app.model.ChatMessage
import app.model.GifFavorite
import app.model.SendMessageRequest
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

/** Sends a favourite GIF, as a reply to [replyTo] when one was being answered. */
class SendMessageCoroutine(
    private val activity: ChatActivity,
    private val gif: GifFavorite,
    private val replyTo: ChatMessage?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.hideGifPanel()
        // The reply target is used once.
        if (replyTo != null && activity.replyingTo?.eventId == replyTo.eventId) activity.clearReply()
        // The echo keeps replyTo, so the bubble still shows the quote after clearReply has run.
        val local = activity.addLocalEcho(
            activity.newLocalMessage("m.gif", "图片", replyTo).copy(mediaUrl = gif.mediaUrl, fileName = gif.fileName, mimeType = "image/gif")
        )
        // The echo's event id goes with the request so the server's message can replace that
        // bubble.
        activity.deliver(
            local.eventId,
            SendMessageRequest(
                msgtype = "m.gif",
                body = "图片",
                mediaUrl = gif.mediaUrl,
                fileName = gif.fileName,
                mimeType = "image/gif",
                replyToEventId = replyTo?.eventId,
            ),
        )
    }
}
