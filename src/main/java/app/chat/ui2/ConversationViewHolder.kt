package app.chat.ui2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionCallback
import com.cysara.changliao.R

/**
 * One row of the conversation list (R.layout.item_conversation). A tap hands the row's
 * ConversationItem to [onItemClick] (ClickDispatcher kind 17), a long press to [onItemLongClick]
 * (LongClickDispatcher kind 2).
 */
class ConversationViewHolder(
    itemView: View,
    val onItemClick: ActionCallback,
    val onItemLongClick: ItemLongClickCallback,
) : RecyclerView.ViewHolder(itemView) {
    val initialView: TextView = itemView.findViewById(R.id.initialView)
    val avatarView: ImageView = itemView.findViewById(R.id.avatarView)
    val nameView: TextView = itemView.findViewById(R.id.nameView)
    val previewView: TextView = itemView.findViewById(R.id.previewView)
    val timeView: TextView = itemView.findViewById(R.id.timeView)
    val mutedIcon: ImageView = itemView.findViewById(R.id.mutedIcon)
    val unreadView: TextView = itemView.findViewById(R.id.unreadView)
}
