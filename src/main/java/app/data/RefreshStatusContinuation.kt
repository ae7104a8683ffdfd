package app.data

import app.model.UserPoints

internal class RefreshStatusContinuation(private val service: ChatService) {
    /**
     * Delegates to getPoints and hands back its UserPoints result.
     */
    suspend fun resume(): Result<UserPoints> {
        return service.getPoints()
    }
}
