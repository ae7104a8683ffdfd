/*
 * Loads the room profile and drops the current user and members with no user id. It then lists the
 * remaining members in a dialog, and ActionClickListener(5) handles the picked index using the
 * same candidate list. It implements a suspend function type, so an instance can be passed
 * straight in as a coroutine block.
 */
package app.chat.ui

import androidx.appcompat.app.AlertDialog
import app.data.AuthTokenManager
import com.cysara.changliao.RedPacketActivity

class RedPacketMemberPicker(private val activity: RedPacketActivity, private val roomId: String, continuation: Any? = null) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = pick()

    suspend fun pick() {
        activity.repository.getRoomProfile(roomId, false).onSuccess { room ->
            val currentUserId = AuthTokenManager(activity).currentUserId()
            val candidates = room.members.filter { it.userId != null && it.userId != currentUserId }
            if (candidates.isEmpty()) {
                activity.showError("没有可选成员")
            } else {
                // A blank displayName such as " " falls back to username. Labels keep the order of
                // candidates, so the dialog index maps straight to a member.
                val labels = candidates.map { member -> member.displayName?.takeIf { it.isNotBlank() } ?: member.username }.toTypedArray()
                AlertDialog.Builder(activity)
                    .setTitle("选择专属成员")
                    .setItems(labels, ActionClickListener(5, activity, candidates))
                    .show()
            }
        }.onFailure { activity.showError(it.message) }
    }
}
