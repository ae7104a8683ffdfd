/*
 * Loads the next page of up to 40 media items older than oldestTimestamp, appends the ones not
 * already shown and updates paging state; loading is cleared and refreshUi runs after both success
 * and failure.
 */
package app.chat.ui

import android.widget.Toast
import com.cysara.changliao.RoomMediaActivity

internal suspend fun RoomMediaActivity.roomMediaLoader() {
        repository.getRoomMedia(roomId, mediaType, 40, oldestTimestamp)
            .onSuccess { page ->
                val incomingTimes = page.items.mapNotNull { item -> item.timestamp }
                // The cursor (the page's oldest timestamp) only moves when the page reaches further back than the current anchor
                val movedBack = incomingTimes.minOrNull()?.let { firstTime ->
                    oldestTimestamp == null || firstTime < oldestTimestamp!!
                } ?: false
                // Items are keyed by eventId plus albumIndex, so several images of one album event
                // stay separate while repeats from overlapping pages are dropped.
                val seen = mediaItems.map { it.eventId to it.albumIndex }.toHashSet()
                val appended = page.items.filter { item -> seen.add(item.eventId to item.albumIndex) }
                val insertAt = mediaItems.size
                mediaItems += appended
                loadedMessages = mediaItems
                mediaList.adapter?.notifyItemRangeInserted(insertAt, appended.size)
                // A page that does not reach past the old cursor stops paging even if the server
                // reports more, since the next request would reuse the same oldestTimestamp.
                hasMore = page.hasMore && movedBack && page.items.isNotEmpty()
                if (movedBack) {
                    oldestTimestamp = incomingTimes.minOrNull()
                }
            }
            .onFailure {
                refreshPending = true
                Toast.makeText(
                    this@roomMediaLoader,
                    it.message ?: "加载失败，请重试",
                    Toast.LENGTH_SHORT
                ).show()
            }
        loading = false
        refreshUi()
    }
