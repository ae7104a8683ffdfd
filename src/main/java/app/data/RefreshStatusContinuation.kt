package app.data

internal class RefreshStatusContinuation(private val service: ChatService) {
    /**
     * Delegates to getPoints and hands back its UserStatus result.
     */
    suspend fun resume(): OperationResult<UserStatus> {
        return service.getPoints()
    }
}
