/*
 * Shows room rows from ContactItem values through ListAdapter, which compares each submitted list
 * with the current one and updates only the rows that changed. Rows count as the same row when
 * their ids match and are rebound when the items differ by ==. Each bind sets the tint and
 * initial, hides a blank subtitle, and loads the avatar over the initial when a URL exists. A tap
 * hands the bound item to the callback.
 */
package app.chat.ui2

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiConfig
import app.model.ContactList
import app.ui.ActionCallback
import coil.Coil
import coil.request.ImageRequest
import com.cysara.changliao.R

/**
 * The simple room lists (my groups, my meetings): initial or avatar, name and subtitle. A tap hands
 * the row's item to [onItemClick].
 */
class ConversationAdapter(
    private val onItemClick: ActionCallback,
) : ListAdapter<ContactList.ContactItem, ConversationAdapter.RowHolder>(DIFF) {

    /** Replaces the rows; the same as submitList. */
    fun setItems(items: List<ContactList.ContactItem>) {
        // ListAdapter works out the difference off the main thread and applies it afterwards;
        // submitting the same list instance again changes nothing.
        submitList(items)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
        return RowHolder(view)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context
        holder.initialView.backgroundTintList = ColorStateList.valueOf(context.getColor(item.avatarColor))
        // An empty name shows "?".
        holder.initialView.text = item.name.firstOrNull()?.toString() ?: "?"
        holder.nameView.text = item.name
        holder.subtitleView.text = item.subtitle
        // A blank subtitle removes the line rather than leaving an empty gap.
        holder.subtitleView.visibility = if (item.subtitle.isBlank()) View.GONE else View.VISIBLE
        val url = item.avatarUrl
        if (url.isNullOrBlank()) {
            // Reset on each bind because rows are recycled; with no image, the initial stays
            // visible.
            holder.avatarView.visibility = View.GONE
        } else {
            holder.avatarView.visibility = View.VISIBLE
            val fullUrl = if (url.startsWith("http")) url else ApiConfig.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
            // Loaded asynchronously through the app's shared Coil image loader straight into the
            // row's image view.
            Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(fullUrl).target(holder.avatarView).build())
        }
        holder.itemView.setOnClickListener { onItemClick.invoke(item) }
    }

    class RowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val initialView: TextView = itemView.findViewById(R.id.initialView)
        val avatarView: ImageView = itemView.findViewById(R.id.avatarView)
        val nameView: TextView = itemView.findViewById(R.id.nameView)
        /**
         * The subtitle reuses the preview line of item_conversation.
         */
        val subtitleView: TextView = itemView.findViewById(R.id.previewView)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<ContactList.ContactItem>() {
            // Identity is the id alone, so a renamed room is updated in place rather than removed
            // and added again.
            override fun areItemsTheSame(oldItem: ContactList.ContactItem, newItem: ContactList.ContactItem) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: ContactList.ContactItem, newItem: ContactList.ContactItem) = oldItem == newItem
        }
    }
}
