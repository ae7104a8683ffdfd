/*
 * Delegates to the service's fetchCurrentUser and passes its Result back unchanged.
 */
package app.data

internal class FetchCurrentUserContinuation(private val service: ChatService) {
    suspend fun resume(): Result<Unit> {
        return service.fetchCurrentUser()
    }
}
