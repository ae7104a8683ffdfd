package app.data

/** What a room sync reports to screens that collect ChatService.getSyncEvents(). */
sealed class SyncEvent {
    object Synced : SyncEvent()

    data class Error(val message: String) : SyncEvent()
}
