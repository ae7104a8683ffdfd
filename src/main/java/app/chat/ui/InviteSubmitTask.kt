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
        val dialog = inviteDialog
        dialog.repository.inviteMembers(dialog.roomId, dialog.selectedUsers.toList())
            .onSuccess { profile ->
                dialog.selectedUsers.clear()
                dialog.inviting = false
                dialog.dialog.dismiss()
                dialog.callback.invoke(profile)
            }
            .onFailure { error ->
                dialog.inviting = false
                dialog.dialog.setCancelable(true)
                dialog.contentView.findViewById<View>(R.id.invite_cancel).isEnabled = true
                Toast.makeText(dialog.activity, error.message ?: "邀请失败", Toast.LENGTH_SHORT).show()
                dialog.refreshUi()
            }
        dialog.inviteJob = null
    }
}
