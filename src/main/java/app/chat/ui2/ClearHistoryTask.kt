package app.chat.ui2

import android.widget.Toast
import app.model.ConversationItem
import kotlinx.coroutines.CoroutineScope

/**
 * Confirmed "清空聊天记录" from the conversation menu (ActionClickListener, default kind): clears the
 * room's history on the server and here, then empties the row's preview and unread count. A failure
 * leaves the row as it was and shows the server's message.
 */
class ClearHistoryTask(
    private val fragment: ConversationListFragment,
    private val item: ConversationItem,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = fragment.repository.clearRoomHistory(item.id)
        if (!fragment.isAdded) return
        result.onSuccess {
            fragment.conversations = fragment.conversations.map { room ->
                if (room.roomId == item.id) {
                    room.copy(lastMessageBody = null, lastMessageSender = null, lastMessageSenderName = null, unreadCount = 0, firstUnreadEventId = null, mentioned = false)
                } else {
                    room
                }
            }
            fragment.refreshList()
        }.onFailure { error ->
            Toast.makeText(fragment.requireContext(), error.message ?: "清空聊天记录失败", Toast.LENGTH_SHORT).show()
        }
    }
}
