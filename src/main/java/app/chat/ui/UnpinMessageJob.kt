package app.chat.ui

import com.cysara.changliao.ChatActivity

suspend fun unpinMessageJob(activity: ChatActivity, messageId: String, notifyOnSuccess: Boolean) {
    activity.repository.unpinMessage(activity.roomId, messageId).onSuccess {
        if (notifyOnSuccess) {
            // Pending state is cleared and applied only if the caller asked for it, the activity
            // is not paused and canNotify allows it.
            if (!activity.isPaused && activity.canNotify()) {
                activity.pendingMessage = null
                activity.pendingIndex = 0
                activity.applyPending()
            }
        }
    }.onFailure {
        // The marker clears only if it still names this message, so a marker set for another
        // message survives.
        if (activity.unpinningEventId == messageId) {
            activity.unpinningEventId = null
        }
    }
}
