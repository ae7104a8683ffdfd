package app.chat.ui

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionCallback
import com.cysara.changliao.R

/**
 * A selectable room row of the forward picker (R.layout.item_contact). [isSelected] answers whether
 * an id is picked (ActionCallback kind 6); a tap flips the check box (ClickDispatcher kind 2) and
 * reports the id and the new state through [onToggle].
 */
class ItemViewHolder(
    itemView: View,
    val isSelected: ActionCallback,
    val toggleCallback: RowCallback,
) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.title)
    val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
    val initialView: TextView = itemView.findViewById(R.id.initialView)
    val avatarView: ImageView = itemView.findViewById(R.id.avatarView)

    fun onToggle(id: String, checked: Boolean) {
        toggleCallback.invoke(id, checked)
    }
}
