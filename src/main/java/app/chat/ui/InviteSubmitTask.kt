package app.chat.ui

import android.view.View
import android.widget.Toast
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope

/** Sends the invite for the picked friends; on failure the dialog is unlocked for another try. */
class InviteSubmitTask(
    private val inviteDialog: InviteDialog,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        inviteDialog.repository.inviteMembers(inviteDialog.roomId, inviteDialog.selectedUsers.toList())
            .onSuccess { profile ->
                inviteDialog.selectedUsers.clear()
                inviteDialog.inviting = false
                inviteDialog.dialog.dismiss()
                inviteDialog.callback.invoke(profile)
            }
            .onFailure { error ->
                inviteDialog.inviting = false
                inviteDialog.dialog.setCancelable(true)
                inviteDialog.contentView.findViewById<View>(R.id.invite_cancel).isEnabled = true
                Toast.makeText(inviteDialog.activity, error.message ?: "邀请失败", Toast.LENGTH_SHORT).show()
                inviteDialog.refreshUi()
            }
        inviteDialog.inviteJob = null
    }
}
