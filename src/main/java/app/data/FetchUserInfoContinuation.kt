package app.data

internal class FetchUserInfoContinuation(private val service: ChatService) {
    /**
     * Calls fetchUserInfo with a null userId and returns its result.
     */
    suspend fun resume(): OperationResult<UserProfile> {
        return service.fetchUserInfo(userId = null)
    }
}
