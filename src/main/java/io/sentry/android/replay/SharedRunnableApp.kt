/*
 * Runs one of four deferred jobs chosen by kind: a CacheDao call for a key, file caching with
 * notice to the key's waiters, a conversation-list update for an incoming message, or clearing or
 * dropping a room after a room event. Each branch casts the three captured slots, so the caller
 * must pair each kind with values of the matching types and order. A message update edits the
 * adapter's list in place and notifies the adapter, while a room event rewrites
 * fragment.conversations and then reloads. A message for a room the adapter lacks also falls back
 * to a reload.
 */
package io.sentry.android.replay

// App part of the class in SharedRunnable.kt; that file keeps the library copies and is left
// out of the build.

import android.content.Context
import android.net.Uri
import filecache.FileCache
import filecache.WaiterNotifier
import app.model.ConversationItem
import app.model.MessageEvent
import app.model.RoomEventPayload
import app.data.CacheDao
import app.chat.ui2.ConversationListFragment
import app.chat.ui2.ConversationUtils
import app.preview.ImagePreviewIntents
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.functions.Function1

/**
 * Runnable bodies selected by [kind]. [first], [second] and [third] are the captured values,
 * cast at the use site.
 */
class SharedRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {

    /**
     * Each branch casts first, second and third to its own types. A kind without a branch of its
     * own does nothing.
     */
    override fun run() {
        when (kind) {
            3 -> {
                CacheDao.runForKey(
                    (first as CacheDao),
                    second as Function1<Any?, Any?>,
                    third as String,
                )
            }
            7 -> {
                val context = first as Context
                val cacheKey = second as String
                val pair = third as Pair<File, Uri?>
                var cachedFile: File? = null
                // The first busyCount check lets a busy cache skip the lock wait of up to 15
                // seconds entirely.
                if (FileCache.busyCount.get() <= 0) {
                    val acquired =
                        runCatching {
                            // An interrupted wait becomes false through runCatching, so caching is
                            // skipped but waiters are still notified.
                            FileCache.cacheLock.tryLock(15L, TimeUnit.SECONDS)
                        }.getOrDefault(false)

                    if (acquired) {
                        try {
                            // The second check catches a cache pass that began while this thread
                            // waited for the lock.
                            if (FileCache.busyCount.get() <= 0) {
                                cachedFile = FileCache.cacheFile(context, cacheKey, pair.first, pair.second)
                            }
                        } finally {
                            // The lock is released only by the thread that acquired it.
                            FileCache.cacheLock.unlock()
                        }
                    }
                }

                // Notify everyone waiting on this key, even when nothing was cached.
                val waiters =
                    synchronized(FileCache.waitersLock) {
                        // Taking the list out under waitersLock means each waiter list is
                        // delivered by one run only.
                        FileCache.pendingWaiters.remove(cacheKey) ?: emptyList()
                    }

                if (waiters.isNotEmpty()) {
                    // cachedFile is null for waiters whenever the busy checks, the timeout or an
                    // interrupt stopped caching.
                    FileCache.mainHandler.post(WaiterNotifier(waiters, cachedFile, 0))
                }
            }
            8 -> {
                val fragment = first as ConversationListFragment
                val payload = second as MessageEvent
                val type = third as String

                val message = payload.message
                // A missing timestamp falls back to now, which makes the message newer than
                // earlier rows.
                val ts = message.timestamp ?: System.currentTimeMillis()
                val existingRoom =
                    fragment.conversations.find {
                        it.roomId == payload.roomId
                    }

                val sender = message.sender
                var rawName = message.senderName

                // With no body, the preview text is a bracketed label chosen by msgtype, or empty
                // for any other type.
                val content =
                    message.body ?: when (message.msgtype) {
                        "m.image" -> {
                            "[图片]"
                        }

                        "m.video" -> {
                            "[视频]"
                        }

                        "m.audio" -> {
                            "[语音]"
                        }

                        "m.album" -> {
                            "[相册]"
                        }

                        "m.gif" -> {
                            "[GIF 动态图]"
                        }

                        else -> {
                            ""
                        }
                    }

                // Names are shown only for known rooms that are not direct.
                val showName = existingRoom != null && !existingRoom.direct

                val preview =
                    fragment.formatSenderName(
                        sender,
                        rawName,
                        content,
                        showName,
                    )

                // A "message" from another user counts as unread unless its room is
                // ImagePreviewIntents.currentRoomId.
                val unreadIncrement =
                    if (type == "message" &&
                        !fragment.repository.isCurrentUser(sender) &&
                        ImagePreviewIntents.currentRoomId != payload.roomId
                    ) {
                        1
                    } else {
                        0
                    }

                val adapter = fragment.adapter

                val roomId = payload.roomId
                val eventId = message.eventId
                // Rows are replaced, removed and inserted in place below, so the list behind
                // adapter.items must support set, removeAt and add.
                @Suppress("UNCHECKED_CAST")
                val items = adapter.items as MutableList<ConversationItem>

                val index = items.indexOfFirst { it.id == roomId }

                if (index < 0) {
                    fragment.loadConversations(false)
                } else {
                    val old = items[index]

                    // A repeated event only updates the preview, and redraws its row only when the
                    // text differs.
                    if (old.lastEventId == eventId) {
                        if (old.preview != preview) {
                            items[index] =
                                old.copy(preview = preview)

                            adapter.notifyItemChanged(index)
                        }
                    } else if (ts > old.lastMessageTs) {
                        // Only a strictly newer timestamp moves the row; an equal or older one is
                        // ignored.
                        val updated =
                            old.copy(
                                preview = preview,
                                time = ConversationUtils.formatTime(ts),
                                unreadCount =
                                    if (unreadIncrement != 0) {
                                        old.unreadCount + 1
                                    } else {
                                        old.unreadCount
                                    },
                                lastMessageTs = ts,
                                lastEventId = eventId,
                            )

                        // Removing first keeps the moved row out of the indexOfLast search for
                        // pinned rows.
                        items.removeAt(index)

                        // Pinned items go first; others go right after the last pinned one.
                        val insertIndex =
                            if (updated.pinned) {
                                // For example, flags [true, false] after removal put an unpinned
                                // row at 1 and a pinned row at 0.
                                0
                            } else {
                                (
                                    items.indexOfLast {
                                        it.pinned
                                    } + 1
                                        ).coerceAtLeast(0)
                            }

                        items.add(insertIndex, updated)

                        adapter.notifyDataSetChanged()
                        // The cache keeps the count the row shows; the main screen's badge sums it.
                        if (unreadIncrement != 0) {
                            // The stored summary receives the row's new count as an absolute
                            // value. The badge refresh is skipped when the fragment's activity is
                            // null or not MainActivity.
                            fragment.repository.roomStore.updateSummary(roomId) { it.copy(unreadCount = updated.unreadCount) }
                            (fragment.activity as? com.cysara.changliao.MainActivity)?.refreshUnreadBadge()
                        }
                    }
                }
            }
            9 -> {
                // Drop a deleted room, otherwise reset the room's summary fields, then reload.
                val isDeleted = (second as String) == "room_deleted"
                val fragment = first as ConversationListFragment
                val payload = third as RoomEventPayload

                if (isDeleted) {
                    // Every entry with the deleted roomId is dropped.
                    fragment.conversations =
                        fragment.conversations.filter { it.roomId != payload.roomId }
                } else {
                    fragment.conversations =
                        fragment.conversations.map { existing ->
                            if (existing.roomId == payload.roomId) {
                                // Only the last-message fields and the unread count are cleared;
                                // other fields are kept.
                                existing.copy(
                                    lastMessageBody = null,
                                    lastMessageSender = null,
                                    lastMessageSenderName = null,
                                    unreadCount = 0,
                                )
                            } else {
                                existing
                            }
                        }
                }

                // The rewritten list is refreshed first, then loadConversations(false) runs.
                fragment.refresh()
                fragment.loadConversations(false)
            }
        }
    }
}
