/*
 * Calls the service's updateProfile with both arguments null and returns its Result.
 */
package app.data

internal class UpdateNicknameContinuation(private val service: ChatService) {
    suspend fun resume(): Result<Unit> {
        return service.updateProfile(null, null)
    }
}
