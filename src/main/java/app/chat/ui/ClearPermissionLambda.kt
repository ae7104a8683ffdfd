/*
 * Clears the host activity's pending permission request, but only when the host reference still
 * yields an activity whose pending request is this exact request object.
 */
package app.chat.ui

import android.webkit.PermissionRequest
import kotlinx.coroutines.CoroutineScope

class ClearPermissionLambda(
    private val request: PermissionRequest,
    private val holder: MeetingWindow
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = holder.hostRef.get()
        activity?.let {
            if (it.pendingRequest === request) {
                it.pendingRequest = null
            }
        }
    }
}
