/*
 * Grabs one frame from a video file, saves it as a JPEG in a new temp file under the activity's
 * cache directory and returns that file. runCatching turns any thrown error into null, and the
 * finally block releases the retriever on every path.
 */
package app.chat.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.cysara.changliao.ChatActivity
import java.io.File

suspend fun createVideoThumbnail(videoFile: File,activity: ChatActivity): File? = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(videoFile.absolutePath)
        val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            VideoThumbnails.extractFrame(retriever)
        }
        else {
            // The time is in microseconds, so 100_000 asks for the sync frame closest to 0.1 s.
            retriever.getFrameAtTime(
                100_000,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            )
        }
        if (frame == null){
            null
        }
        else {
            val target = File.createTempFile("video_thumbnail_", ".jpg", activity.getCacheDir())
            target.outputStream().use { stream ->
                frame.compress(Bitmap.CompressFormat.JPEG, 78, stream)
            }
            frame.recycle()
            // An empty output file yields null instead of the file.
            target.takeIf { it.length() > 0L }
        }
    }
    finally {
        retriever.release()
    }
}.getOrNull()
