/*
 * Loads a room's messages into the chat screen. Unless reload is set, it prefers a cached page
 * read on the IO dispatcher; otherwise it fetches history around a pending jump event or the
 * latest history. A result is dropped when activity.messageLoadVersion no longer equals requestId,
 * so only the newest load touches the UI. On success it replaces the adapter's messages, sets the
 * unread state and scrolls to the jump target, the first unread message, the previous position or
 * the bottom.
 */
package app.chat.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.util.RangeComparator
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatMessageLoader(
    private val showSkeleton: Boolean,
    private val activity: ChatActivity,
    private val reload: Boolean,
    private val requestId: Int,
    private val forward: Boolean,
    private val refreshCached: Boolean,
) {
    suspend fun load() {
        // The skeleton only appears before the first successful load, and the finally block hides
        // it again.
        if (showSkeleton && !activity.messagesLoaded) {
            activity.messageSkeleton.show()
        }
        val roomPage =
            if (reload) {
                null
            } else {
                withContext(Dispatchers.IO) { RoomLoadCoroutine(activity)(this) }
            }
        try {
            // A jump target is used only by a forward, non-reload load that has pending unread
            // messages.
            val jumpEventId =
                if (reload || !forward || activity.pendingUnreadCount <= 0) null else activity.pendingJumpEventId
            val unreadCount = activity.pendingUnreadCount
            // The unread offset applies only to 1 to 80 unread with no jump target. For example,
            // 30 unread gives an offset of 30, while 81 gives 0, and a forward load then lands at
            // the bottom.
            val initialOffset =
                if (reload || !forward || jumpEventId != null || unreadCount < 1 || unreadCount >= 81) {
                    0
                } else {
                    unreadCount
                }
            // The cached page is only usable when it already contains the event to jump to.
            val foundTarget = jumpEventId == null || roomPage?.messages?.any { it.eventId == jumpEventId } == true
            val fromCache = roomPage != null && foundTarget
            val result =
                when {
                    roomPage != null && foundTarget -> {
                        Result.success(roomPage)
                    }

                    jumpEventId != null -> {
                        activity.repository.loadHistoryAround(activity.roomId, jumpEventId)
                    }

                    else -> {
                        activity.repository.loadHistory(activity.roomId)
                    }
                }
            // A newer load has been started meanwhile; this result is stale.
            if (requestId != activity.messageLoadVersion) {
                return
            }
            if (result.isSuccess) {
                val page = result.getOrThrow()
                val manager = activity.messageRecyclerView.layoutManager as LinearLayoutManager
                // These are read before the messages are replaced, so a backward load can restore
                // the same first visible item at its pixel offset.
                val fromTop = !forward && !activity.isAtBottom()
                val firstVisible = manager.findFirstVisibleItemPosition()
                val firstView = manager.findViewByPosition(firstVisible)
                val top = firstView?.top ?: 0
                val sorted = page.messages.sortedWith(RangeComparator(5))
                val adapter = activity.adapter
                adapter.replaceAllMessages(sorted)
                activity.hasOlder = page.hasOlder
                activity.hasNewer = page.hasNewer
                activity.messagesLoaded = true
                // With a jump target or newer messages still unloaded, the badge shows at least 1
                // even when unreadCount is 0.
                activity.unreadCount =
                    when {
                        jumpEventId != null -> unreadCount.coerceAtLeast(1)
                        initialOffset > 0 -> initialOffset
                        page.hasNewer -> unreadCount.coerceAtLeast(1)
                        else -> 0
                    }
                activity.updateUnreadBadge()
                run scroll@{
                    if (jumpEventId != null) {
                        activity.viewingHistory = true
                        val index = adapter.indexOfEvent(jumpEventId)
                        if (index >= 0) {
                            manager.scrollToPositionWithOffset(index, 0)
                        } else {
                            activity.scrollToBottom()
                        }
                        activity.messageRecyclerView.post(MessageAnimatorTask(activity, index, 0))
                        activity.pendingUnreadCount = 0
                        activity.pendingJumpEventId = null
                        return@scroll
                    }
                    if (initialOffset > 0 && adapter.messages.size > 0) {
                        activity.viewingHistory = true
                        // For example, 100 messages with 30 unread gives position 70, the first
                        // unread message. coerceIn keeps this inside the list when unread exceeds
                        // the loaded count.
                        val position = adapter.messages.size - initialOffset
                        manager.scrollToPositionWithOffset(position.coerceIn(0, adapter.messages.size - 1), 0)
                        activity.messageRecyclerView.post(MessageAnimatorTask(activity, position.coerceIn(0, adapter.messages.size - 1), 0))
                        activity.pendingUnreadCount = 0
                        activity.pendingJumpEventId = null
                        return@scroll
                    }
                    // Only a non-reload backward load, away from the bottom, keeps the old
                    // position. Every other case scrolls to the bottom, clears the unread and
                    // pending state and marks the room read.
                    if (!reload && fromTop) {
                        if (firstVisible >= 0 && adapter.messages.size > 0) {
                            manager.scrollToPositionWithOffset(firstVisible.coerceAtMost(adapter.messages.size - 1), top)
                        }
                    } else {
                        activity.viewingHistory = false
                        activity.scrollToBottom()
                        activity.hasNewer = false
                        activity.pendingUnreadCount = 0
                        activity.pendingJumpEventId = null
                        activity.unreadCount = 0
                        activity.updateUnreadBadge()
                        activity.markRoomRead()
                        activity.pendingMarkRead = false
                    }
                }
                // When refreshCached is set, a page taken from cache is followed by a
                // ChatMessagesLoader run that carries the same requestId.
                if (fromCache && refreshCached) {
                    activity.lifecycleScope.launch {
                        ChatMessagesLoader(activity, requestId).load()
                    }
                } else if (activity.pendingMarkRead && activity.isAtBottom()) {
                    activity.markRoomRead()
                    activity.pendingMarkRead = false
                }
                if (!activity.firstLoadHandled) {
                    activity.firstLoadHandled = true
                    activity.onFirstLoad()
                }
                ChatActivity.onMessagesLoaded(activity)
            }
            // Failures show their message in a short toast; superseded loads never get here
            // because of the version check above.
            result.exceptionOrNull()?.let { error ->
                Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
            }
        } finally {
            // Only the current load hides the skeleton and runs the deferred scroll. This keeps a
            // late, older load from hiding a newer load's skeleton.
            if (requestId == activity.messageLoadVersion) {
                activity.messageSkeleton.hide()
                if (activity.scrollPendingAfterLoad) {
                    activity.scrollPendingAfterLoad = false
                    activity.messageRecyclerView.post(ChatActionTask(activity, 12))
                }
            }
        }
    }
}
