/*
 * Removes, mutes or unmutes one room member through the panel's repository, then refreshes the
 * panel and shows a toast. The label text is put into both the success and the failure toast.
 */
package app.chat.ui

import android.widget.Toast
import app.model.RoomProfileMember

class ModerateMemberAction(
    private val remove: Boolean,
    private val panel: GroupMembersPanel,
    private val member: RoomProfileMember,
    private val unmute: Boolean,
    private val label: String,
) {
    suspend operator fun invoke() {
        val username = member.username
        val result = if (remove) {
            panel.repository.removeRoomMember(panel.roomId, username)
        } else {
            // The last argument is the target muted state, so unmute = true sends false.
            panel.repository.setMemberMuted(panel.roomId, username, !unmute)
        }
        // This is cleared before either outcome is handled, so the panel accepts actions again
        // even after a failure.
        panel.busy = false
        val activity = panel.activity
        result.onSuccess {
            if (!remove) {
                val index = panel.loadedMembers.indexOfFirst { it.username == username }
                if (index >= 0) {
                    panel.loadedMembers[index] = panel.loadedMembers[index].copy(
                        mutedUntil = if (unmute) null else Long.MAX_VALUE,
                    )
                }
            }
            Toast.makeText(activity, "已$label", Toast.LENGTH_SHORT).show()
            panel.onChanged()
            // The remove path reloads the members from the repository rather than patching one
            // entry.
            if (remove) panel.loadMembers(true)
        }.onFailure { error ->
            Toast.makeText(activity, error.message ?: "${label}失败", Toast.LENGTH_SHORT).show()
        }
        // This runs after both success and failure, so the header always redraws.
        panel.headerAdapter.notifyDataSetChanged()
    }
}
