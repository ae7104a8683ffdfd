package app.data

internal class FetchUserInfoContinuation(private val service: ChatService) {
    /**
     * Calls fetchUserInfo with a null code and returns its result.
     */
    suspend fun resume(): OperationResult<UserProfile> {
        return service.fetchUserInfo(code = null)
    }
}
