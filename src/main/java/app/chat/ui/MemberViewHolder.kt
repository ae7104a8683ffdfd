package app.chat.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** One member row of GroupMembersPanel; [owner] is the panel it belongs to. */
class MemberViewHolder(val owner: GroupMembersPanel, itemView: View) : RecyclerView.ViewHolder(itemView)

/** The footer row (loading indicator and "load more") of GroupMembersPanel. */
class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
