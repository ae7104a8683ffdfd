/*
 * Backs the referrer search list. Each submit replaces the rows and remembers the keyword. Each
 * bound row gets a ClickActionHandler that carries that keyword, this adapter and the user.
 * onUserSelected forwards a pick to the callback given at construction.
 */
package app.chat.ui

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.UserProfile
import app.model.UserCard

/**
 * Users found for a typed code or name; tapping one (ClickActionHandler kind 4) hands it to
 * [onSelected] together with the keyword that found it.
 */
class ReferrerSearchAdapter(
    private val onSelected: (UserCard, String) -> Any?,
) : RecyclerView.Adapter<ReferrerSearchAdapter.Row>() {
    /**
     * Holds the keyword of the last submit. Rows bound after a new submit carry the new keyword.
     */
    private var keyword = ""
    private val users = ArrayList<UserProfile>()

    class Row(val root: LinearLayout, val nameText: TextView, val handleText: TextView) : RecyclerView.ViewHolder(root)

    /** Shows the users found for [keyword]. */
    fun submit(keyword: String, found: List<UserProfile>) {
        this.keyword = keyword
        users.clear()
        users.addAll(found)
        // A full refresh, since the whole list is replaced; an empty result shows no rows.
        notifyDataSetChanged()
    }

    fun onUserSelected(user: UserCard, keyword: String) {
        onSelected(user, keyword)
    }

    override fun getItemCount(): Int = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val context = parent.context
        // This is 16dp in pixels, for example 48px at density 3.0; the vertical padding is half of
        // it.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val name = TextView(context).apply { textSize = 16f; setTextColor(Color.rgb(45, 45, 45)) }
        val handle = TextView(context).apply { textSize = 13f; setTextColor(Color.GRAY) }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
            layoutParams = RecyclerView.LayoutParams(-1, -2)
            addView(name)
            addView(handle)
        }
        return Row(root, name, handle)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val user = users[position]
        // A null or blank display name falls back to the username.
        holder.nameText.text = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
        holder.handleText.text = "@" + user.username
        holder.root.setOnClickListener(ClickActionHandler(keyword, this, user, 4))
    }
}
