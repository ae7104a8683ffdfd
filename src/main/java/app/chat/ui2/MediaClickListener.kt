package app.chat.ui2

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.model.ChatMessage
import app.model.MediaItem
import app.preview.ImagePreviewIntents

/**
 * Tap on one cell of an album: a video is downloaded (progress on the cell's overlay) and played,
 * an image opens the preview pager over the album's images at that image.
 */
class MediaClickListener(
    private val isVideo: Boolean,
    private val holder: MessageViewHolder,
    private val url: String,
    private val message: ChatMessage,
    private val frame: FrameLayout,
    private val imageUrls: List<String>,
    private val items: List<MediaItem>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (isVideo) {
            val index = imageUrls.indexOfFirst { MessageViewHolder.resolveUrl(it) == url }
            val name = items.getOrNull(index)?.fileName?.takeIf { it.isNotBlank() } ?: "视频"
            val overlay = (0 until frame.childCount).map { frame.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()
            holder.openMedia(url, name, message.roundVideo, overlay)
            return
        }
        // Videos of the album are left out of the image pager.
        val images = imageUrls.filterIndexed { index, raw ->
            val mime = items.getOrNull(index)?.mimeType.orEmpty()
            !(mime.contains("video/") || raw.endsWith(".mp4") || raw.endsWith(".mov") || raw.endsWith("/video"))
        }.map { MessageViewHolder.resolveUrl(it) }
        val start = images.indexOf(url).coerceAtLeast(0)
        view.context.startActivity(ImagePreviewIntents.createIntent(view.context, images.ifEmpty { listOf(url) }, start))
    }
}
