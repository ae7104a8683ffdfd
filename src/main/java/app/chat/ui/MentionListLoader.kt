/*
 * Fills the mention picker's container from the room profile named by the room_id extra. It first
 * adds an item built from null for owners and admins, then one item for each member who is not the
 * current user. If the profile fetch fails, the picker activity finishes without adding anything.
 */
package app.chat.ui

import android.widget.LinearLayout
import com.cysara.changliao.MentionPickerActivity
import kotlinx.coroutines.CoroutineScope

class MentionListLoader(
    private val activity: MentionPickerActivity,
    private val container: LinearLayout,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = load()

    suspend fun load() {
        val repository = activity.repository
        val roomId = activity.getIntent().getStringExtra("room_id").orEmpty()
        val profileResult =
            repository.getRoomProfile(
                roomId = roomId,
                includeMediaSummary = false,
            )
        if (profileResult.isSuccess) {
            val profile = profileResult.getOrThrow()
            // The null item is offered only when the current user's role is exactly OWNER or
            // ADMIN.
            if (profile.currentUserRole == "OWNER" || profile.currentUserRole == "ADMIN") {
                container.addView(activity.createMentionItem(null))
            }
            // The current user is not offered as a mention target.
            profile.members
                .filter { member -> !activity.repository.isCurrentUser(member.matrixUserId) }
                .forEach { member ->
                    container.addView(activity.createMentionItem(member))
                }
        }
        if (profileResult.exceptionOrNull() != null) {
            activity.finish()
        }
    }
}
