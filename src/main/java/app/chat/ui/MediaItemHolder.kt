package app.chat.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.core.ImageLoadCallback
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import app.model.RoomMediaItem
import com.cysara.changliao.R
import kotlin.jvm.internal.Ref
import android.util.TypedValue
import coil.load
import java.io.File

class MediaItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    @JvmField
    val thumbnail: ImageView = itemView.findViewById(R.id.media_thumb)
    @JvmField
    val caption: TextView = itemView.findViewById(R.id.media_caption)

    /** Keeps the label inside narrow tiles: at most a quarter of the tile width per character. */
    fun adjustLabel() {
        val width = itemView.width
        if (width <= 0) return
        val density = itemView.resources.displayMetrics.scaledDensity
        val maxSp = width / density / 4f
        if (caption.textSize / density > maxSp) caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSp)
    }

    /** Shows a frame of the cached video at [url] unless the tile was rebound to another item. */
    fun showVideoThumbnail(url: String, file: File?) {
        if (file != null && thumbnail.tag == url) thumbnail.load(file)
    }

    companion object {
        /** Hides the progress view, shows the content view and loads [url] into the holder's thumbnail. */
        @JvmStatic
        fun loadImage(
            loading: Ref.BooleanRef,
            progressBar: View,
            contentView: View,
            holder: MediaItemHolder,
            item: RoomMediaItem,
            url: String,
            isImage: Boolean
        ) {
            // The flag is cleared before the request is built, so anything sharing this BooleanRef
            // stops treating the item as pending as soon as loading starts.
            loading.element = false
            progressBar.visibility = View.GONE
            contentView.visibility = View.VISIBLE
            val imageView = holder.thumbnail
            val loader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context).apply {
                data(url)
                target(imageView)
                // The callback receives the same flag, item, url and both views, so it can act on
                // them when the request finishes.
                listener(ImageLoadCallback(item, isImage, url, contentView, progressBar, loading, holder, contentView))
            }.build()
            loader.enqueue(request)
        }
    }
}
