/*
 * Calls the service's runWithRetry with a null action and returns its Result unchanged.
 */
package app.data

internal class RunWithRetryContinuation(private val service: ChatService) {
    suspend fun resume(): Result<Map<String, String>> {
        return service.runWithRetry(action = null)
    }
}
