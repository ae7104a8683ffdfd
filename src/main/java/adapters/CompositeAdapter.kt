/*
 * Shows the global search results held in activity.results as a RecyclerView list, with each row a
 * title over a detail line, all built in code. The adapter keeps no copy of its own, so counts,
 * view types and binds all read activity.results when they run, and callers must call refresh
 * after changing that list. A tap passes the row's scope and payload, along with one guard shared
 * by all rows, to a ClickDispatcher.
 */
package adapters

import android.graphics.Color
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.SearchScope
import app.chat.ui.OpenPersonGuard
import app.clicks.ClickDispatcher
import com.cysara.changliao.GlobalSearchActivity

/**
 * The result list of the global search (activity.results): friends, group members and chat
 * history rows; a tap opens the person's direct chat or the message's room
 * (app.clicks.ClickDispatcher kind 2).
 */
class CompositeAdapter(private val activity: GlobalSearchActivity) : RecyclerView.Adapter<CompositeAdapter.ResultHolder>() {
    /**
     * One guard instance is handed to every row's ClickDispatcher, so all rows share it.
     */
    private val task = OpenPersonGuard()

    class ResultHolder(val row: LinearLayout, val titleText: TextView, val detailText: TextView) : RecyclerView.ViewHolder(row)

    /**
     * Rebinds every row, because the adapter itself is not told when activity.results changes.
     */
    fun refresh() = notifyDataSetChanged()

    override fun getItemCount(): Int = activity.results.size

    /**
     * The view type is the scope's ordinal, but onCreateViewHolder builds the same row layout for
     * every type.
     */
    override fun getItemViewType(position: Int): Int = activity.results[position].first.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
        val context = parent.context
        val density = context.resources.displayMetrics.density
        val title = TextView(context).apply {
            textSize = 16f
            setTextColor(Color.rgb(45, 45, 45))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val detail = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.GRAY)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The side padding is 16dp and the top and bottom padding is half that, in pixels, so
            // a density of 2.0 gives 32 and 16.
            val pad = (16 * density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(title)
            addView(detail)
        }
        return ResultHolder(row, title, detail)
    }

    override fun onBindViewHolder(holder: ResultHolder, position: Int) {
        val (scope, payload) = activity.results[position]
        holder.titleText.text = activity.getDisplayTitle(payload)
        val username = GlobalSearchActivity.getStringField(payload, "username")
        val roomTitle = GlobalSearchActivity.getStringField(payload, "roomTitle")
        holder.detailText.text = when (scope) {
            SearchScope.FRIENDS -> "${scope.label} · @$username"
            // The room title is added only when it is not blank, so a blank room title leaves just
            // the label and username.
            SearchScope.MEMBERS -> "${scope.label} · @$username" + (if (roomTitle.isNotBlank()) " · $roomTitle" else "")
            SearchScope.MESSAGES -> "${scope.label} · " + GlobalSearchActivity.getStringField(payload, "body")
        }
        // A new listener is set on every bind, so a recycled row never keeps the previous item's
        // payload.
        holder.row.setOnClickListener(ClickDispatcher(2, scope, activity, payload, task))
    }
}
