package app.data

internal class RunWithRetryContinuation(private val service: ChatService) {
    /**
     * Calls runWithRetry with a null action and returns its result.
     */
    suspend fun resume(): OperationResult<GroupJoinRequestResult> {
        return service.runWithRetry(action = null)
    }
}
