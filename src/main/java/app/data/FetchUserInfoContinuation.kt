package app.data

import app.model.UserProfile

internal class FetchUserInfoContinuation(private val service: ChatService) {
    /**
     * Calls fetchUserInfo with a null code and returns its result.
     */
    suspend fun resume(): Result<UserProfile> {
        return service.fetchUserInfo(code = null)
    }
}
