package app.chat.ui2

import android.view.View
import app.model.ConversationItem

/**
 * Long press on a conversation row (ConversationAdapter mode 2, through LongClickDispatcher kind 2).
 * The conversation list answers with its pin / mute / archive menu anchored on the row.
 */
fun interface ItemLongClickCallback {
    fun onItemLongClick(item: ConversationItem, anchor: View)
}
