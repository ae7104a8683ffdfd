package app.chat.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.changliao.R

/** A file / audio row of the room-media list (R.layout.chat_file_received). */
class FileMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val progressView: ProgressBar = itemView.findViewById(R.id.progressView)
    val iconText: TextView = itemView.findViewById(R.id.iconText)
    val senderText: TextView = itemView.findViewById(R.id.senderText)
    val nameText: TextView = itemView.findViewById(R.id.nameText)
    val infoText: TextView = itemView.findViewById(R.id.infoText)
}

/** One page of the product image pager (MultiTypeAdapter view type 3). */
class ImageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
