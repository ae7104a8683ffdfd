package app.chat.ui

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/** One page of the image preview pager (ConversationAdapter mode 1): a full-screen zoomable image. */
class PreviewViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
