package app.data

import app.notify.EventBus

internal class EventSyncLoop(
    private val service: ChatService,
    private val onEvent: (String, Any?) -> Unit,
) {
    suspend fun run() {
        var lastPts = service.roomStore.getLastPts()
        var page = service.apiService.getUpdates(pts = lastPts, limit = 500)
        while (true) {
            // Each page is saved before any of its events reach onEvent.
            service.roomStore.saveEvents(page.events)
            page.events.forEach { update ->
                val roomId = update.data.roomId
                // Cleared or deleted rooms lose their latestByRoom entry, and events with a null
                // roomId are skipped.
                if ((update.eventName == "history_cleared" || update.eventName == "room_deleted") && roomId != null) {
                    EventBus.latestByRoom.remove(roomId)
                }
                onEvent(update.eventName, update.data)
            }
            // The position is saved after every page, so progress stays even when a later page
            // fails.
            service.roomStore.setLastPts(page.currentPts)
            // Stop when nothing more is pending or the position did not advance
            if (!page.hasMore || page.currentPts <= lastPts) break
            lastPts = service.roomStore.getLastPts()
            page = service.apiService.getUpdates(pts = lastPts, limit = 500)
        }
    }
}
