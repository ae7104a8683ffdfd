/*
 * Shows the progress bar, asks the repository for the direct room with profile.userName, and on
 * success opens ChatActivity on that room. The chat is titled with the display name, or the user
 * name when that is blank.
 */
package app.chat.ui

import android.view.View
import android.widget.Toast
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.CoroutineScope

/** The user card's "发消息": opens the direct chat with the user, creating it on first use. */
class UserDetailTask(
    private val activity: UserDetailActivity,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val profile = activity.profile
        activity.progressBar.visibility = View.VISIBLE
        activity.repository.openDirectRoom(profile.userName)
            .onSuccess { roomId ->
                val title = profile.displayName?.takeIf { it.isNotBlank() } ?: profile.userName
                activity.startActivity(ChatActivity.createIntent(activity, roomId, title, 0, null))
            }
            .onFailure { Toast.makeText(activity, it.message ?: "无法发起会话", Toast.LENGTH_SHORT).show() }
        // Reached after either outcome, so the bar hides whether the chat opened or a toast was
        // shown.
        activity.progressBar.visibility = View.GONE
    }
}
