/*
 * Runs as a coroutine body for the group members panel: it sends the admin change for the member's
 * username in the panel's room and reports the outcome in a toast.
 */
package app.chat.ui

import android.widget.Toast
import app.model.RoomProfileMember
import kotlinx.coroutines.CoroutineScope

/** Makes a member an admin ([makeAdmin]) or takes the role away, then reloads the members. */
class ControllerConfirmAction(
    private val controller: GroupMembersPanel,
    private val member: RoomProfileMember,
    private val makeAdmin: Boolean,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.repository.setMemberAdmin(controller.roomId, member.username, makeAdmin)
            .onSuccess {
                Toast.makeText(controller.activity, if (makeAdmin) "已设为管理员" else "已取消管理员", Toast.LENGTH_SHORT).show()
                // Only on success is the panel told of the change and its members reloaded. A
                // failure leaves the list as it was.
                controller.onChanged()
                controller.loadMembers(true)
            }
            .onFailure { error ->
                Toast.makeText(controller.activity, error.message ?: "操作失败", Toast.LENGTH_SHORT).show()
            }
    }
}
