package app.chat.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The member list of GroupMembersPanel: the member rows followed by the footer row (loading
 * indicator and "load more"). Changes announced on the member adapter are passed on.
 */
class MemberPanelAdapter internal constructor(
    private val members: MemberListAdapter,
    private val footer: MemberListAdapter,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        members.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyItemRangeChanged(positionStart, itemCount)
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyItemRangeInserted(positionStart, itemCount)
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyItemRangeRemoved(positionStart, itemCount)
        })
    }

    override fun getItemCount(): Int = members.itemCount + footer.itemCount

    override fun getItemViewType(position: Int): Int = if (position < members.itemCount) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        (if (viewType == 0) members else footer).onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < members.itemCount) members.onBindViewHolder(holder, position)
        else footer.onBindViewHolder(holder, position - members.itemCount)
    }

    /** Redraws every row (titles, roles and enabled states may have changed). */
    fun refresh() = notifyDataSetChanged()

    fun notifyChanged() = notifyDataSetChanged()
}
