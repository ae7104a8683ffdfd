package app.chat.ui

import app.model.RoomProfileMember
import kotlinx.coroutines.CoroutineScope

/**
 * The member action started from a confirm dialog (ControllerLoadClickListener): runs
 * FollowToggleAction (remove the member when [follow], else mute / unmute).
 */
class ControllerLoadAction(
    private val follow: Boolean,
    private val holder: GroupMembersPanel,
    private val user: RoomProfileMember,
    private val notify: Boolean,
    private val name: String,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        FollowToggleAction(follow, holder, user, notify, name)()
    }
}
