package app.chat.ui

import app.model.RoomProfileMember
import kotlinx.coroutines.CoroutineScope

/**
 * The member action started from a confirm dialog (ModerateMemberClickListener): runs
 * ModerateMemberAction (remove the member when [remove], else mute / unmute).
 */
class ModerateMemberCoroutine(
    private val remove: Boolean,
    private val panel: GroupMembersPanel,
    private val member: RoomProfileMember,
    private val unmute: Boolean,
    private val label: String,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ModerateMemberAction(remove, panel, member, unmute, label)()
    }
}
