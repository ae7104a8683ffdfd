package app.chat.ui2

import android.content.ContentUris
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ClickActionHandler
import app.clicks.ClickDispatcher
import app.clicks.ClickHandler
import coil.dispose
import coil.load
import java.util.concurrent.Executors

/** One tile of the attachment sheet's media grid: a picture or video, or the camera tile. */
data class AttachmentItem(
    val uri: Uri,
    val isActionItem: Boolean = false,
    val isVideo: Boolean = false,
) {
    companion object {
        /** The same tile pointing at another uri (an edited copy of the picture). */
        @JvmStatic
        fun withUri(item: AttachmentItem, uri: Uri): AttachmentItem = item.copy(uri = uri)
    }
}

/** A tile view of the media grid. */
class MediaPickerHolder(val root: FrameLayout) : RecyclerView.ViewHolder(root) {
    val imageView: ImageView = ImageView(root.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val previewView: PreviewView = PreviewView(root.context)
    val label: TextView = TextView(root.context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 13f
    }
    val badge: TextView = TextView(root.context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 12f
    }

    init {
        val density = root.resources.displayMetrics.density
        root.addView(previewView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val badgeSize = (24 * density).toInt()
        root.addView(badge, FrameLayout.LayoutParams(badgeSize, badgeSize, Gravity.TOP or Gravity.END).apply {
            val margin = (4 * density).toInt()
            setMargins(margin, margin, margin, margin)
        })
    }
}

/** Tapping a tile: with a tile it opens that picture or video, without one it runs the camera tile's action. */
class AttachmentClickAction(
    private val onOpen: (AttachmentItem) -> Unit,
    private val onAction: () -> Unit,
) {
    operator fun invoke(item: AttachmentItem) = onOpen(item)

    operator fun invoke() = onAction()
}

/**
 * The attachment sheet's media grid: the camera tile first, then the recent pictures and videos.
 * Up to [maxCount] tiles can be selected (numbered in order); a tapped picture may be replaced by an
 * edited copy, kept in [resolvedUris].
 */
class AttachmentList(
    private val context: Context,
    @JvmField val maxCount: Int = 9,
) : RecyclerView.Adapter<MediaPickerHolder>() {

    var items: List<AttachmentItem> = listOf(AttachmentItem(Uri.EMPTY, isActionItem = true))
        private set

    /** Selected tiles by their original uri, in the order they were picked. */
    val selected = mutableListOf<Uri>()

    /** Original uri → the uri to send instead (an edited copy). */
    val resolvedUris = mutableMapOf<Uri, Uri>()

    var onSelectionChanged: (Int) -> Unit = {}

    var onItemClick = AttachmentClickAction({}, {})

    /** Binds the live camera into the camera tile's preview. */
    var onBindCamera: ((PreviewView) -> Unit)? = null

    /** Replaces the media tiles; the camera tile stays first. */
    fun setItems(media: List<AttachmentItem>) {
        val known = media.map { it.uri }.toSet()
        // Picked tiles that are not in the new list (picked from the system picker) stay at the front.
        val keep = items.filter { !it.isActionItem && it.uri in selected && it.uri !in known }
        items = listOf(AttachmentItem(Uri.EMPTY, isActionItem = true)) + keep + media
        refresh()
    }

    /** Adds tiles picked elsewhere, selected, up to the limit. */
    fun addPicked(media: List<AttachmentItem>) {
        val existing = items.map { it.uri }.toSet()
        items = items.take(1) + media.filter { it.uri !in existing } + items.drop(1)
        media.forEach { if (it.uri !in selected && selected.size < maxCount) selected.add(it.uri) }
        refresh()
        onSelectionChanged(selected.size)
    }

    /** The uris to send, edited copies in place of their originals. */
    fun urisToSend(): List<Uri> = selected.map { resolvedUris[it] ?: it }

    fun isVideo(uri: Uri): Boolean = items.firstOrNull { it.uri == uri || resolvedUris[it.uri] == uri }?.isVideo == true

    fun clearSelection() {
        selected.clear()
        resolvedUris.clear()
        refresh()
        onSelectionChanged(0)
    }

    fun refresh() = notifyDataSetChanged()

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position].isActionItem) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaPickerHolder {
        val size = (96 * parent.resources.displayMetrics.density).toInt()
        val root = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size).apply { setMargins(2, 2, 2, 2) }
            setBackgroundColor(Color.rgb(60, 60, 67))
        }
        return MediaPickerHolder(root)
    }

    override fun onBindViewHolder(holder: MediaPickerHolder, position: Int) {
        val item = items[position]
        holder.imageView.dispose()
        holder.imageView.tag = item.uri
        if (item.isActionItem) {
            holder.imageView.visibility = View.GONE
            holder.previewView.visibility = View.VISIBLE
            holder.badge.visibility = View.GONE
            holder.label.text = "拍照"
            holder.root.setOnClickListener(ClickHandler(18, this))
            onBindCamera?.invoke(holder.previewView)
            return
        }
        holder.previewView.visibility = View.GONE
        holder.imageView.visibility = View.VISIBLE
        holder.label.text = if (item.isVideo) "▶" else ""
        val shown = resolvedUris[item.uri] ?: item.uri
        if (item.isVideo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            holder.imageView.setImageDrawable(null)
            thumbnailExecutor.execute {
                val frame = runCatching { context.contentResolver.loadThumbnail(shown, Size(256, 256), null) }.getOrNull()
                holder.imageView.post { if (frame != null && holder.imageView.tag == item.uri) holder.imageView.setImageBitmap(frame) }
            }
        } else {
            holder.imageView.load(shown) {
                crossfade(false)
                error(android.R.drawable.ic_menu_gallery)
            }
        }
        val order = selected.indexOf(item.uri)
        holder.badge.visibility = View.VISIBLE
        holder.badge.text = if (order >= 0) (order + 1).toString() else ""
        holder.badge.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (order >= 0) Color.rgb(7, 193, 96) else Color.argb(90, 0, 0, 0))
            setStroke(2, Color.WHITE)
        }
        // The badge toggles the selection; the tile selects and opens the picture.
        holder.badge.setOnClickListener(ClickActionHandler(this, item, holder, 7))
        holder.root.setOnClickListener(ClickDispatcher(7, item, null, this, holder))
    }

    companion object {
        private val thumbnailExecutor = Executors.newSingleThreadExecutor()

        /** The newest pictures and videos on the device (needs the media read permission). */
        @JvmStatic
        fun loadRecent(context: Context, limit: Int): List<AttachmentItem> {
            val collection = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE)
            val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
            val args = arrayOf(
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
            )
            val result = mutableListOf<AttachmentItem>()
            runCatching {
                context.contentResolver.query(collection, projection, selection, args, "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")?.use { cursor ->
                    while (cursor.moveToNext() && result.size < limit) {
                        val id = cursor.getLong(0)
                        val video = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        result.add(AttachmentItem(ContentUris.withAppendedId(base, id), isVideo = video))
                    }
                }
            }
            return result
        }
    }
}
