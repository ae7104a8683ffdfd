/*
 * Runs one reload pass: it marks the chat as loading, fetches the newest history page, and applies
 * the page only if no later load has started in the meantime. The try/finally makes sure the
 * loading state ends, but only for the request that still owns it.
 */
package app.chat.ui

import android.widget.Toast
import app.util.RangeComparator
import com.cysara.changliao.ChatActivity

/**
 * Reloads the chat from the server's newest page (the "reload" dialog). Only the newest request
 * (requestVersion equal to messageLoadVersion) may change the list.
 */
class ChatReloadTask(
    private val activity: ChatActivity,
    private val requestVersion: Int,
) {
    suspend fun invoke() {
        activity.isLoadingMessages = true
        activity.messageSkeleton.show()
        try {
            val result = activity.repository.loadHistory(activity.roomId)
            // A stale result is dropped before it can touch the list. The finally block still
            // runs, but it leaves the newer load's spinner alone.
            if (requestVersion != activity.messageLoadVersion) return
            // On success the list is replaced with the page sorted by RangeComparator(5). hasNewer
            // is set to false because this is the newest page.
            result.onSuccess { page ->
                activity.adapter.replaceAllMessages(page.messages.sortedWith(RangeComparator(5)))
                activity.hasOlder = page.hasOlder
                activity.hasNewer = false
                activity.messagesLoaded = true
                activity.viewingHistory = false
                activity.scrollToBottom()
                activity.unreadCount = 0
                activity.updateUnreadBadge()
                activity.markRoomRead()
            }.onFailure {
                Toast.makeText(activity, it.message ?: "加载失败", Toast.LENGTH_SHORT).show()
            }
        } finally {
            if (requestVersion == activity.messageLoadVersion) {
                activity.isLoadingMessages = false
                activity.messageSkeleton.hide()
            }
        }
    }
}
