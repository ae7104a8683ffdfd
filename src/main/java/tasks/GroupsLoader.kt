/*
 * Fetches the rooms and, when the fetch fails, shows a toast and uses the local conversation cache
 * instead. It keeps only non-direct rooms, shows them as group ContactItems, then hides the
 * loading view.
 */
package tasks

import android.view.View
import android.widget.Toast
import app.chat.ui2.ConversationUtils
import app.model.ContactList
import com.cysara.changliao.MyGroupsActivity
import kotlinx.coroutines.CoroutineScope

/** Loads the rooms from the server (cached list when offline) and shows the groups among them. */
class GroupsLoader(
    private val activity: MyGroupsActivity,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = activity.groupRepository
        val rooms = repository.fetchRooms().getOrElse { error ->
            Toast.makeText(activity, error.message ?: "群聊加载失败", Toast.LENGTH_SHORT).show()
            repository.getConversations(preferLocal = true, rescheduleRoomSync = false)
        }
        val groups = rooms.filter { !it.direct }.map { room ->
            val title = repository.getRoomTitle(room.roomId, room.title ?: room.name, false)
            ContactList.ContactItem(
                id = room.roomId,
                name = title,
                subtitle = room.lastMessageBody.orEmpty(),
                avatarColor = ConversationUtils.avatarResId(title),
                isGroup = true,
                avatarUrl = room.avatarUrl,
            )
        }
        activity.adapter.submitList(groups)
        activity.loading.visibility = View.GONE
        // The empty text shows whenever no group room remains, including when the fallback list
        // has none.
        activity.emptyText.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
    }
}
