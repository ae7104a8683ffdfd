package sync

import app.data.ChatService

/**
 * A sync step handed to ChatService.runWithRetry: catches up with the missed updates and reloads
 * the room list. kind tells the callers apart (3 = after a call).
 */
class SyncCallback(val kind: Int) : suspend (ChatService) -> Result<Unit> {
    override suspend fun invoke(service: ChatService): Result<Unit> = service.syncRooms(silent = true)
}
