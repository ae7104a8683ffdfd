/*
 * Runs as a coroutine body when a person result is tapped: it sets the shared guard, asks the
 * repository for the direct room with that username, then starts the chat screen titled from the
 * payload, or shows a toast on failure.
 */
package app.chat.ui

import android.widget.Toast
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.GlobalSearchActivity
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Opens the direct chat with a person found by the global search (created on first use). */
class OpenPersonJob(
    private val guard: OpenPersonGuard,
    private val activity: GlobalSearchActivity,
    private val person: Person,
    private val payload: JsonObject,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (guard.opening) return
        guard.opening = true
        try {
            val title = activity.getDisplayTitle(payload)
            activity.repository.openDirectRoom(person.username)
                .onSuccess { roomId -> activity.startActivity(ChatActivity.createIntent(activity, roomId, title, 0, null)) }
                .onFailure { Toast.makeText(activity, it.message ?: "无法发起会话", Toast.LENGTH_SHORT).show() }
        } finally {
            // Reset in finally so a failed or cancelled request does not leave later taps blocked.
            guard.opening = false
        }
    }
}
