/*
 * Delegates to the service's markAllRead and returns its Result unchanged.
 */
package app.data

internal class MarkAllReadContinuation(private val service: ChatService) {
    suspend fun resume(): Result<Unit> {
        return service.markAllRead()
    }
}
