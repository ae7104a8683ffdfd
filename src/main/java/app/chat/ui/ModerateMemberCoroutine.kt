package app.chat.ui

import app.model.RoomProfileMember
import kotlinx.coroutines.CoroutineScope

/**
 * The member action started from a confirm dialog (ControllerLoadClickListener): runs
 * FollowToggleAction (remove the member when [remove], else mute / unmute).
 */
class ControllerLoadAction(
    private val remove: Boolean,
    private val panel: GroupMembersPanel,
    private val member: RoomProfileMember,
    private val unmute: Boolean,
    private val label: String,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        FollowToggleAction(remove, panel, member, unmute, label)()
    }
}
