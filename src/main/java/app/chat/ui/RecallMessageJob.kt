/*
 * Recalls a chat message on the server and, on success, drops it from the local room store and the
 * adapter before refreshing the message list; on failure it toasts the error or a fallback text.
 * RecallMessageJob wraps this as a suspend lambda whose CoroutineScope argument is ignored.
 */
package app.chat.ui

import android.widget.Toast
import app.model.ChatMessage
import com.cysara.changliao.ChatActivity

internal suspend fun ChatActivity.recallMessage(message: ChatMessage) {
        repository.recall(roomId, message.eventId).fold(
            onSuccess = {
                repository.roomStore.removeEvent(roomId, message.eventId)
                adapter.removeMessage(message.eventId)
                refreshMessages(false)
            },
            onFailure = {
                Toast.makeText(this, it.message ?: "撤回失败", Toast.LENGTH_SHORT).show()
            }
        )
    }

/** Recalls the message in the activity's scope (the recall dialog's confirm button). */
class RecallMessageJob(
    private val activity: ChatActivity,
    private val message: ChatMessage,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        activity.recallMessage(message)
    }
}
