/*
 * Fetches a room's message history and swaps it into the chat adapter. A response is ignored if a
 * newer load has started since, or if history updates are suppressed.
 */
package app.chat.ui

import com.cysara.changliao.ChatActivity

class ChatMessagesLoader(private val activity: ChatActivity, private val requestId: Int) {
    suspend fun load() = invoke()

    suspend operator fun invoke() {
        activity.repository.loadHistory(activity.roomId).onSuccess { history ->
            // Results of outdated requests are dropped
            if (requestId != activity.messageLoadVersion || activity.suppressHistoryUpdates) return
            // This is read before the messages are replaced, since the new list can change whether
            // the view sits at the bottom.
            val wasAtBottom = activity.isAtBottom()
            activity.adapter.replaceAllMessages(history.messages.sortedBy { it.seq })
            if (wasAtBottom || activity.pendingHistoryRefresh) {
                if (wasAtBottom) activity.scrollToBottom()
                activity.onMessagesRefreshed()
                activity.pendingHistoryRefresh = false
            }
        }
    }
}
