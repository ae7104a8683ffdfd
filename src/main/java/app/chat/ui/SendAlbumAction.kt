/*
 * Posts a local echo of the album first, prepares every picked URI, uploads them one at a time in
 * order, then hands the collected uploads to activity.deliver under the echo's event id. An
 * unreadable file or a failed upload marks the echo failed and stops before anything is delivered.
 */
package app.chat.ui

import android.net.Uri
import android.widget.Toast
import app.model.ChatMessage
import app.model.MediaItem
import app.model.SendMessageRequest
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Sends several local pictures and videos as one album message. The local copy shows the local
 * files; every file is uploaded before the album is sent, and one failed upload fails the album.
 */
class SendAlbumAction(
    private val uris: List<Uri>,
    private val activity: ChatActivity,
    private val message: ChatMessage,
    private val replyPreview: ChatMessage?,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty list sends nothing and posts no echo.
        if (uris.isEmpty()) return
        val body = message.body?.takeIf { it.isNotBlank() } ?: "相册"
        // prepare may give null for any file. The nulls are kept so that indexes still line up
        // with uris when the echo items are built.
        val prepared = uris.map { OutgoingMedia.prepare(activity, it, null) }
        val local = activity.addLocalEcho(
            activity.newLocalMessage("m.album", body, replyPreview).copy(
                mediaUrl = uris.first().toString(),
                images = uris.mapIndexed { index, uri ->
                    MediaItem(mediaUrl = uri.toString(), mimeType = prepared[index]?.mimeType, fileName = prepared[index]?.fileName)
                },
            )
        )
        // The echo is posted before this check, so an unreadable file still leaves a visible
        // failed bubble.
        if (prepared.any { it == null }) {
            activity.adapter.markFailed(local.eventId)
            Toast.makeText(activity, "无法读取文件", Toast.LENGTH_SHORT).show()
            return
        }
        val items = mutableListOf<MediaItem>()
        for (media in prepared) {
            // Uploads run in sequence. The return leaves invoke at the first failure, so files
            // uploaded earlier are never sent.
            val item = media!!.upload(activity, activity.repository).getOrElse { error ->
                activity.adapter.markFailed(local.eventId)
                Toast.makeText(activity, error.message ?: "上传失败", Toast.LENGTH_SHORT).show()
                return
            }
            items.add(item)
        }
        activity.deliver(
            local.eventId,
            SendMessageRequest(
                msgtype = "m.album",
                body = body,
                mediaUrl = items.first().mediaUrl,
                images = items,
                replyToEventId = replyPreview?.eventId,
            ),
        )
    }
}
