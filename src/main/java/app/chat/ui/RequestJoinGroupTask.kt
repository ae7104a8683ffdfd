package app.chat.ui

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.model.GroupSearchResult
import com.cysara.changliao.UserSearchActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Sends the join request of the group search dialog (POST api/rooms/{roomId}/join-requests with the
 * typed message, which may be empty). Success closes the dialog and marks the group as joined (an
 * open group) or pending; failure shows the server's message and enables the button again.
 */
class RequestJoinGroupTask(
    val activity: UserSearchActivity,
    val group: GroupSearchResult,
    val input: EditText,
    val dialog: AlertDialog,
    val button: Button,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val message = input.text?.toString()?.trim().orEmpty()
        activity.repository.request { requestJoinRoom(group.roomId, mapOf("message" to message)) }
            .onSuccess { answer ->
                dialog.dismiss()
                val joined = answer["status"] == "joined"
                Toast.makeText(activity, if (joined) "已加入群聊" else "入群申请已提交", Toast.LENGTH_SHORT).show()
                activity.markGroupPending(group, joined)
            }.onFailure { error ->
                button.isEnabled = true
                Toast.makeText(activity, error.message ?: "提交失败", Toast.LENGTH_SHORT).show()
            }
    }
}
