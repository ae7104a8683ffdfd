package app.chat.ui2

import android.view.View
import android.widget.TextView
import app.ui.ActionCallback
import com.cysara.changliao.R
import com.google.android.material.button.MaterialButton

/**
 * A friend request row (R.layout.layout_item_mutes): name, user id and the accept button, which
 * hands the request to [onItemClick] (ActionCallback kind 7 on the requests screen).
 */
class FriendRequestHolder(itemView: View, val onItemClick: ActionCallback) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
    val nameText: TextView = itemView.findViewById(R.id.nameText)
    val idText: TextView = itemView.findViewById(R.id.idText)
    val acceptButton: MaterialButton = itemView.findViewById(R.id.acceptButton)
}
