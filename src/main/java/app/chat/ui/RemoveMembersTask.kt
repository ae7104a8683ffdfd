package app.chat.ui

import android.widget.Toast
import app.model.RoomSummary
import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Removes the user of the card from the group picked in a list dialog: [groups] are the dialog's
 * entries (RoomSummary or room ids), [which] the picked index.
 */
class RemoveMembersTask(
    private val activity: UserDetailActivity,
    private val groups: List<*>,
    private val which: Int,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val entry = groups.getOrNull(which) ?: return
        val roomId = (entry as? RoomSummary)?.roomId ?: entry.toString()
        activity.repository.removeRoomMember(roomId, activity.username)
            .onSuccess { Toast.makeText(activity, "已将其移出群聊", Toast.LENGTH_SHORT).show() }
            .onFailure { Toast.makeText(activity, it.message ?: "移出失败", Toast.LENGTH_SHORT).show() }
    }
}
