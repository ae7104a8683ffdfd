/*
 * Calls the service's syncRooms with silent set to null, returning its Result unchanged.
 */
package app.data

internal class SyncRoomsContinuation(private val service: ChatService) {
    suspend fun resume(): Result<Unit> {
        return service.syncRooms(silent = null)
    }
}
