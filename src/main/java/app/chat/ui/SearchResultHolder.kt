/*
 * Shows users and groups from one search in a single RecyclerView. The Results adapter keeps them
 * in two lists and indexes them as one range, users first. Each row holder reads its click
 * callbacks back from the adapter. Binding fills the same three views for both kinds and sets a
 * ClickDispatcher of kind 11 or 12 that carries the holder and the item. setResults replaces both
 * lists together and then notifies the view.
 */
package app.chat.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiConfig
import app.model.GroupSearchResult
import app.model.UserCard
import coil.load
import com.cysara.changliao.R

/**
 * One row of the user search results: a user (ClickDispatcher kind 11) or a group (kind 12).
 * host is the result list; host.owner is the screen showing it.
 */
class SearchResultHolder(itemView: View, val host: Results) : RecyclerView.ViewHolder(itemView) {
    /**
     * Views of item_link_preview, the layout reused here for every row.
     */
    val iconView: ImageView = itemView.findViewById(R.id.iconView)
    val titleText: TextView = itemView.findViewById(R.id.titleText)
    val descriptionText: TextView = itemView.findViewById(R.id.descriptionText)

    /** Called with the tapped user and the keyword that found it. */
    val onUserSelected: (UserCard, String) -> Any? get() = host.onUserSelected

    /**
     * Read from the adapter on each access rather than stored, so the holder keeps no copy of the
     * callbacks.
     */
    val onGroupSelected: (GroupSearchResult) -> Any? get() = host.onGroupSelected

    /** The search results: users first, then groups. */
    class Results(
        val owner: Any,
        val onUserSelected: (UserCard, String) -> Any?,
        val onGroupSelected: (GroupSearchResult) -> Any?,
    ) : RecyclerView.Adapter<SearchResultHolder>() {
        /**
         * Changed here only by setResults, so getItemCount and binding always see the two lists in
         * step.
         */
        val users = ArrayList<UserCard>()
        val groups = ArrayList<GroupSearchResult>()

        fun setResults(foundUsers: List<UserCard>, foundGroups: List<GroupSearchResult>) {
            users.clear()
            users.addAll(foundUsers)
            groups.clear()
            groups.addAll(foundGroups)
            notifyDataSetChanged()
        }

        /**
         * For example, 2 users and 3 groups give 5 rows: positions 0 and 1 are users, positions 2
         * to 4 are groups.
         */
        override fun getItemCount(): Int = users.size + groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultHolder =
            SearchResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_link_preview, parent, false), this)

        override fun onBindViewHolder(holder: SearchResultHolder, position: Int) {
            if (position < users.size) {
                val user = users[position]
                // A null or blank display name falls back to the user name.
                holder.titleText.text = user.displayName?.takeIf { it.isNotBlank() } ?: user.userName
                holder.descriptionText.visibility = View.VISIBLE
                holder.descriptionText.text = "ID：" + (user.publicId ?: user.userName)
                val avatar = user.avatar?.takeIf { it.isNotBlank() }
                if (avatar != null) {
                    // An avatar starting with "http" loads as given. A path has its leading
                    // slashes trimmed and is appended to ApiConfig.baseUrl.
                    holder.iconView.load(if (avatar.startsWith("http")) avatar else ApiConfig.baseUrl + avatar.trimStart('/')) {
                        placeholder(android.R.drawable.ic_menu_myplaces)
                        error(android.R.drawable.ic_menu_myplaces)
                    }
                } else {
                    holder.iconView.setImageResource(android.R.drawable.ic_menu_myplaces)
                }
                holder.itemView.setOnClickListener(ClickDispatcher(11, holder, user))
            } else {
                // Group rows are offset by the user count: with 2 users, position 3 reads
                // groups[1].
                val group = groups[position - users.size]
                holder.titleText.text = group.title
                holder.descriptionText.visibility = View.VISIBLE
                // joined is checked before pending, so a group flagged as both shows 已加入.
                val state = when {
                    group.joined -> "已加入"
                    group.pending -> "已申请"
                    else -> "点击申请加入"
                }
                holder.descriptionText.text = "群 ID：" + group.groupId + " · " + state
                holder.iconView.setImageResource(android.R.drawable.ic_menu_agenda)
                holder.itemView.setOnClickListener(ClickDispatcher(12, holder, group))
            }
        }
    }
}
