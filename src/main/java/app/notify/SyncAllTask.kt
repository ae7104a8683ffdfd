/*
 * Fetches rooms through runWithRetry and, only on success, tells listeners that messages synced
 * and conversations changed.
 */
package app.notify

import android.content.Context
import app.data.ChatService

class SyncAllTask(private val context: Context) {
    suspend operator fun invoke() {
        val service = ChatService(context)
        val res = service.runWithRetry { service.fetchRooms() }
        if (res.isSuccess) {
            EventBus.dispatch("messages_synced", "{}")
            EventBus.dispatch("conversation_updated", "{}")
        }
    }
}
