package app.chat.ui

import android.widget.Toast
import app.model.RoomProfileMember

class FollowToggleAction(
    private val follow: Boolean,
    private val holder: GroupMembersPanel,
    private val user: RoomProfileMember,
    private val notify: Boolean,
    private val name: String,
) {
    suspend operator fun invoke() {
        val username = user.username
        val result = if (follow) {
            holder.repository.removeMember(holder.roomId, username)
        } else {
            holder.repository.updateRoomSetting(holder.roomId, username, !notify)
        }
        holder.busy = false
        val activity = holder.activity
        result.onSuccess {
            if (!follow) {
                val index = holder.loadedMembers.indexOfFirst { it.username == username }
                if (index >= 0) {
                    // The cached member is patched in place instead of reloading. Long.MAX_VALUE
                    // marks an open-ended mute, and null clears it.
                    holder.loadedMembers[index] = holder.loadedMembers[index].copy(
                        mutedUntil = if (notify) null else Long.MAX_VALUE,
                    )
                }
            }
            Toast.makeText(activity, "已$name", Toast.LENGTH_SHORT).show()
            holder.onChanged()
            // The follow path reloads the members from the repository rather than patching one
            // entry.
            if (follow) holder.loadMembers(true)
        }.onFailure { error ->
            Toast.makeText(activity, error.message ?: "${name}失败", Toast.LENGTH_SHORT).show()
        }
        // Runs after both success and failure.
        holder.headerAdapter.notifyDataSetChanged()
    }
}
