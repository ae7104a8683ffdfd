package app.chat.ui

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.util.FileCacheUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import java.io.InputStream
import kotlin.coroutines.resume

/**
 * Copies the video at [videoUrl] into the gallery as "IM-<millis>.<ext>". The source may be a local
 * path, a file:// or content:// URI, or a server URL (taken from the media cache, downloaded first
 * when missing). Meant for the IO dispatcher.
 */
class SaveVideoToGalleryBlock(
    private val context: Context,
    private val videoUrl: String,
) : suspend (CoroutineScope) -> Result<Uri> {

    override suspend fun invoke(scope: CoroutineScope): Result<Uri> = runCatching {
        val source = videoUrl.trim()
        require(source.isNotEmpty()) { "视频地址为空" }
        val extension = source.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            .lowercase().takeIf { it in MIME_TYPES } ?: "mp4"
        val open: () -> InputStream = if (source.startsWith("content:")) {
            { context.contentResolver.openInputStream(Uri.parse(source)) ?: error("无法读取视频") }
        } else {
            val file = FileCacheUtils.getCachedFile(context, source) ?: downloadFirst(source)
            ({ file.inputStream() })
        }
        GalleryWriter.insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MIME_TYPES.getValue(extension), extension) { output ->
            open().use { it.copyTo(output) }
        }
    }

    private suspend fun downloadFirst(url: String): File {
        if (url.startsWith("file:")) error("视频文件不存在")
        return suspendCancellableCoroutine<File?> { continuation ->
            FileCacheUtils.download(context, url) { file -> if (continuation.isActive) continuation.resume(file) }
        } ?: error("视频下载失败")
    }

    private companion object {
        val MIME_TYPES = mapOf(
            "mp4" to "video/mp4",
            "m4v" to "video/mp4",
            "3gp" to "video/3gpp",
            "webm" to "video/webm",
            "mkv" to "video/x-matroska",
            "mov" to "video/quicktime",
        )
    }
}
