/*
 * Fills a contact row from a ContactItem on each bind: a title marked for cancelled accounts, an
 * initial on a tinted circle, and an avatar image that stays visible only while a URL is present
 * and loads without error.
 */
package app.chat.ui2

import android.content.res.ColorStateList
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiConfig
import app.chat.ui.ClickDispatcher
import app.model.ContactList
import app.ui.ActionCallback
import coil.load
import com.cysara.changliao.R

/**
 * A contact row (layout item_contact without its check box). A tap hands the contact to
 * onItemClick through ClickDispatcher kind 16.
 */
class ContactViewHolder(itemView: View, val onItemClick: ActionCallback) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(R.id.title)
    val initialView: TextView = itemView.findViewById(R.id.initialView)
    val avatarView: ImageView = itemView.findViewById(R.id.avatarView)

    init {
        // Hidden once here; bind never touches the check box again.
        itemView.findViewById<CheckBox>(R.id.checkBox).visibility = View.GONE
    }

    fun bind(item: ContactList.ContactItem) {
        // A cancelled account named "Li" shows as "Li（已销号）".
        title.text = if (item.accountCancelled) item.name + "（已销号）" else item.name
        // An empty name gives an empty initial.
        initialView.text = item.name.take(1)
        initialView.backgroundTintList = ColorStateList.valueOf(itemView.context.getColor(item.avatarColor))
        val avatarUrl = item.avatarUrl?.takeIf { it.isNotBlank() }
        if (avatarUrl != null) {
            // Set to visible on every bind, so a recycled row whose earlier load failed can show
            // an avatar again.
            avatarView.visibility = View.VISIBLE
            // The "http" check also matches "https"; other paths lose their leading slashes and
            // are appended directly, so "/a.png" becomes ApiConfig.baseUrl followed by "a.png".
            avatarView.load(if (avatarUrl.startsWith("http")) avatarUrl else ApiConfig.baseUrl + avatarUrl.trimStart('/')) {
                // On a failed load the image is hidden so the initial underneath shows.
                listener(onError = { _, _ -> avatarView.visibility = View.GONE })
            }
        } else {
            avatarView.visibility = View.GONE
        }
        // A new listener on each bind, so a tap always carries the item currently bound to this
        // row.
        itemView.setOnClickListener(ClickDispatcher(16, this, item))
    }
}
