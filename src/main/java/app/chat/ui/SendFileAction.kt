/*
 * Takes one outgoing file through prepare, local echo, upload and delivery, each step feeding the
 * next. The prepared media supplies the type, name, MIME type and file, the upload supplies the
 * server URLs and size, and deliver gives back the server's message. A failed prepare only shows a
 * toast, while a failed upload also marks the echo failed. A null from deliver ends the task.
 * After delivery, video and voice files are copied into the cache on the IO dispatcher.
 */
package app.chat.ui

import android.net.Uri
import android.widget.Toast
import app.model.ChatMessage
import app.model.SendMessageRequest
import app.util.FileCacheUtils
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one local picture, video, voice clip or file. The template message gives the type and
 * its extras (length, round video); a local copy shows the local file until the server's message
 * replaces it. A sent video or voice clip is kept in the media cache so it plays without a download.
 */
class SendFileAction(
    private val activity: ChatActivity,
    private val uri: Uri,
    private val message: ChatMessage,
    private val replyPreview: ChatMessage?,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val media = OutgoingMedia.prepare(activity, uri, message.mimeType)
        if (media == null) {
            Toast.makeText(activity, "无法读取文件", Toast.LENGTH_SHORT).show()
            return
        }
        val msgtype = media.msgtype(message.msgtype)
        // The template's duration is used when it is positive. A value of 0 or less takes the
        // prepared media's duration instead.
        val duration = message.durationSeconds.takeIf { it > 0L } ?: media.durationSeconds
        // A blank body gets a default by type: an m.video shows 视频, and a type not listed shows
        // the file name.
        val body = message.body?.takeIf { it.isNotBlank() } ?: when (msgtype) {
            "m.image", "m.gif" -> "图片"
            "m.video" -> "视频"
            "m.audio" -> "语音"
            else -> media.fileName
        }
        // fileSize here is the local file's length. The request later sends the size returned by
        // the upload.
        val local = activity.addLocalEcho(
            activity.newLocalMessage(msgtype, body, replyPreview).copy(
                mediaUrl = uri.toString(),
                fileName = media.fileName,
                mimeType = media.mimeType,
                fileSize = media.file.length(),
                durationSeconds = duration,
                roundVideo = message.roundVideo,
            )
        )
        val uploaded = media.upload(activity, activity.repository).getOrElse { error ->
            activity.adapter.markFailed(local.eventId)
            Toast.makeText(activity, error.message ?: "上传失败", Toast.LENGTH_SHORT).show()
            return
        }
        val sent = activity.deliver(
            local.eventId,
            SendMessageRequest(
                msgtype = msgtype,
                body = body,
                mediaUrl = uploaded.mediaUrl,
                thumbnailUrl = uploaded.thumbnailUrl,
                fileName = media.fileName,
                mimeType = media.mimeType,
                fileSize = uploaded.fileSize,
                durationSeconds = duration,
                roundVideo = message.roundVideo,
                replyToEventId = replyPreview?.eventId,
            ),
        ) ?: return
        when (msgtype) {
            "m.video" -> withContext(Dispatchers.IO) { saveSentVideoTask(sent.mediaUrl, activity, media.file) }
            "m.audio" -> withContext(Dispatchers.IO) {
                // A missing or blank server URL skips caching. runCatching stops a cache write
                // error from failing a message that was already sent.
                sent.mediaUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    runCatching { FileCacheUtils.saveToLocal(activity.applicationContext, ChatActivity.resolveMediaUrl(url), media.file) }
                }
            }
        }
    }
}
