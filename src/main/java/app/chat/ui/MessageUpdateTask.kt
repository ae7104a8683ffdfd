/*
 * Applies one incoming message event to the open chat on the UI thread. Action 0 updates the
 * receipt of a row that already exists, and any other action handles a newly arrived message. Both
 * paths first drop events that the repository reports as removed for this room.
 */
package app.chat.ui

import app.model.MessageEvent
import com.cysara.changliao.ChatActivity

class MessageUpdateTask(
    private val activity: ChatActivity,
    private val item: MessageEvent,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                if (activity.repository.isEventRemoved(activity.roomId, item.message.eventId)) return
                val index = activity.adapter.messages.indexOfFirst { it.eventId == item.message.eventId }
                if (index >= 0) {
                    val messages = activity.adapter.messages
                    val current = messages[index]
                    // A receipt already marked "read" never goes back. Otherwise the incoming
                    // status is used, with the current one kept when the incoming status is null:
                    // "sent" plus null stays "sent".
                    val updated = item.message.copy(
                        receiptStatus = if (current.receiptStatus == "read") "read" else item.message.receiptStatus ?: current.receiptStatus
                    )
                    messages[index] = updated
                    activity.adapter.notifyItemChanged(index)
                }
            }
            else -> {
                if (activity.repository.isEventRemoved(activity.roomId, item.message.eventId)) return
                // An event without an id can't be matched or added safely, so the whole history is
                // reloaded instead.
                if (item.message.eventId.isNullOrBlank()) {
                    activity.loadHistory(false)
                } else if (activity.isInBackground) {
                    activity.unreadCount++
                    activity.updateUnreadBadge()
                } else {
                    // Bottom position is read before adding, since the new row would otherwise
                    // push the list off the bottom.
                    val shouldStick = activity.isAtBottom()
                    // When addMessage returns false, the view does not scroll and the unread count
                    // does not change.
                    if (activity.adapter.addMessage(item.message)) {
                        if (shouldStick) {
                            activity.scrollToBottom()
                            activity.markRoomRead()
                        } else {
                            activity.unreadCount++
                            activity.updateUnreadBadge()
                        }
                    }
                }
            }
        }
    }
}
