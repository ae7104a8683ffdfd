/*
 * Fetches rooms from the activity's repository and fills the forward picker with them, or closes
 * the picker on failure. On success it hides the progress bar, drops rooms that can't be targets,
 * derives a title for each room, and replaces all adapter items before a full refresh.
 */
package app.chat.ui

import android.widget.Toast
import androidx.core.view.isVisible
import app.chat.ui2.ConversationUtils
import com.cysara.changliao.ForwardPickerActivity

class ForwardPickerLoader(
    private val activity: ForwardPickerActivity,
    private val currentRoomId: String
) {

    suspend operator fun invoke() {
        val result = activity.repository.fetchRooms()
        result.onSuccess { rooms ->
            activity.progressBar.isVisible = false
            // The current room and archived rooms cannot be forward targets
            val conversations = rooms.filter {
                it.roomId != currentRoomId && !it.archived
            }
            activity.emptyText.isVisible = conversations.isEmpty()
            // Title fallback order: a non-blank title not starting with "!", then the name, then
            // the other member ID between "@" and ":" (for example "@u1:srv" gives "u1"), then a
            // label chosen by the direct flag.
            val items = conversations.map { room ->
                val title = room.title?.takeIf { it.isNotBlank() && !it.startsWith("!") }
                    ?: room.name?.takeIf { it.isNotBlank() }
                    ?: room.otherMemberId?.substringAfter("@")?.substringBefore(":")
                    ?: if (room.direct) "私聊" else "群聊"
                ContactItem(
                    avatarResId = ConversationUtils.avatarResId(title),
                    roomId = room.roomId,
                    title = title,
                    avatarUrl = room.avatarUrl
                )
            }
            val adapter = activity.adapter
            adapter.items.clear()
            adapter.items.addAll(items)
            adapter.notifyDataSetChanged()
        }
        result.onFailure { error ->
            activity.progressBar.isVisible = false
            Toast.makeText(activity, error.message ?: "无法加载会话列表", Toast.LENGTH_SHORT).show()
            activity.finish()
        }
    }
}
