/*
 * Fetches the room profile without its media summary and shows one avatar on the call screen. For
 * an outgoing call with a positive callee_id extra, it uses that member's avatar. Otherwise it
 * uses the first member whose username is not the current user's, and falls back to the room's own
 * avatar. Nothing is shown if the fetch fails.
 */
package app.chat.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope

class CallAvatarLoader(
    private val activity: IncomingCallActivity,
    private val roomId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = load()

    suspend fun load() {
        val repository = activity.repository
        val profileResult =
            repository.getRoomProfile(
                roomId = roomId,
                includeMediaSummary = false,
            )
        if (profileResult.isSuccess) {
            val profile = profileResult.getOrThrow()
            // Checked after the suspending fetch, since the activity may have been released while
            // it ran.
            if (!activity.released) {
                val calleeId = activity.getIntent().getLongExtra("callee_id", 0L)
                // A missing callee_id reads as 0, which falls back to the username check even for
                // outgoing calls.
                val member =
                    profile.members.firstOrNull { item ->
                        if (activity.isOutgoing() && calleeId > 0L) {
                            item.userId == calleeId
                        } else {
                            // Pick the first member other than the current user.
                            item.username != activity.repository.sessionStore.currentUsername()
                        }
                    }
                val avatarUrl = member?.avatarUrl ?: profile.avatarUrl
                activity.loadAvatar(avatarUrl)
            }
        }
    }
}
