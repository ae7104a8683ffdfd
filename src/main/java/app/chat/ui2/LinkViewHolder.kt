/*
 * Holds the title, description and icon views of a discovery link row, together with the callback
 * that receives the row's LinkItem when the row is tapped.
 */
package app.chat.ui2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionCallback
import com.cysara.changliao.R

/** A discovery link row (layout item_link_preview); onItemClick gets the tapped LinkItem. */
class LinkViewHolder(itemView: View, val onItemClick: ActionCallback) : RecyclerView.ViewHolder(itemView) {
    val titleText: TextView = itemView.findViewById(R.id.titleText)
    val descriptionText: TextView = itemView.findViewById(R.id.descriptionText)
    val iconView: ImageView = itemView.findViewById(R.id.iconView)
}
