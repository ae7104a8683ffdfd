package app.chat.ui

import android.view.View
import app.chat.ui2.ConversationViewHolder
import app.model.ConversationItem

/**
 * Long-press listener shared by list rows; [kind] selects the handler. Kind 2: a conversation row
 * hands its item and the row view to the holder's long-click callback. Other kinds leave the press
 * unhandled.
 */
class LongClickDispatcher(
    val kind: Int,
    val holder: Any?,
    val item: Any?,
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        when (kind) {
            2 -> {
                val row = holder as ConversationViewHolder
                row.onItemLongClick.onItemLongClick(item as ConversationItem, view)
                return true
            }
        }
        return false
    }
}
