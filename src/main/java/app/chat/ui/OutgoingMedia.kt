package app.chat.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.data.ChatService
import app.model.MediaItem
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A local picture, video, voice clip or file made ready for sending: copied into the app's cache
 * (a file:// uri is used in place) with its name, type, size and, for audio and video, length.
 */
internal class OutgoingMedia(
    val file: File,
    val fileName: String,
    val mimeType: String,
    val durationSeconds: Long,
) {
    val isVideo: Boolean get() = mimeType.startsWith("video/")

    /** The message type the file is sent as, unless the caller already knows it. */
    fun msgtype(hint: String?): String = when {
        hint in KNOWN_TYPES -> hint!!
        mimeType == "image/gif" -> "m.gif"
        mimeType.startsWith("image/") -> "m.image"
        mimeType.startsWith("video/") -> "m.video"
        mimeType.startsWith("audio/") -> "m.audio"
        else -> "m.file"
    }

    /**
     * Uploads the file (and a first-frame picture for a video) and returns the album entry that
     * describes it on the server.
     */
    suspend fun upload(activity: ChatActivity, repository: ChatService): Result<MediaItem> {
        val url = repository.uploadFile(file, fileName, mimeType).getOrElse { return Result.failure(it) }
        var thumbnailUrl: String? = null
        if (isVideo) {
            val thumbnail = createVideoThumbnail(file, activity)
            if (thumbnail != null) {
                thumbnailUrl = repository.uploadFile(thumbnail, thumbnail.name, "image/jpeg").getOrNull()
                thumbnail.delete()
            }
        }
        return Result.success(MediaItem(mediaUrl = url, mimeType = mimeType, thumbnailUrl = thumbnailUrl, fileName = fileName, fileSize = file.length()))
    }

    companion object {
        private val KNOWN_TYPES = setOf("m.image", "m.gif", "m.video", "m.audio", "m.file")

        /** Reads the uri into the cache; null when it cannot be read. */
        suspend fun prepare(context: Context, uri: Uri, mimeHint: String?): OutgoingMedia? = withContext(Dispatchers.IO) {
            runCatching {
                val resolver = context.contentResolver
                var name: String? = null
                if (uri.scheme == "content") {
                    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) name = cursor.getString(0)
                    }
                }
                val fileName = name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "file"
                val extension = fileName.substringAfterLast('.', "").lowercase()
                val mimeType = (if (uri.scheme == "content") resolver.getType(uri) else null)
                    ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    ?: mimeHint
                    ?: "application/octet-stream"
                val file = if (uri.scheme == "file") {
                    File(uri.path!!)
                } else {
                    val dir = File(context.cacheDir, "outgoing").apply { mkdirs() }
                    val target = File(dir, "${System.currentTimeMillis()}_$fileName")
                    resolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
                    target
                }
                val duration = if (mimeType.startsWith("video/") || mimeType.startsWith("audio/")) durationOf(file) else 0L
                OutgoingMedia(file, fileName, mimeType, duration)
            }.getOrNull()
        }

        private fun durationOf(file: File): Long {
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(file.absolutePath)
                val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                // Rounded to whole seconds, at least 1 for any non-empty clip.
                if (ms <= 0L) 0L else ((ms + 500L) / 1000L).coerceAtLeast(1L)
            } catch (e: Exception) {
                0L
            } finally {
                runCatching { retriever.release() }
            }
        }
    }
}
