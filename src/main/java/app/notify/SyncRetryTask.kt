package app.notify

import android.content.Context
import app.data.ChatService

class SyncRetryTask(private val context: Context) {
    suspend operator fun invoke() {
        val service = ChatService(context)
        val res = service.runWithRetry { service.fetchRooms() }
        if (res.isSuccess) EventBus.dispatch("messages_synced", "{}")
        // conversation_updated is sent even when the rooms fetch failed.
        EventBus.dispatch("conversation_updated", "{}")
    }
}
