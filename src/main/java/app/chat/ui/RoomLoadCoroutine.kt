/*
 * Loads the chat activity's current room, by its roomId, from the repository's room store.
 */
package app.chat.ui

import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

internal class RoomLoadCoroutine(
    val activity: ChatActivity,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        activity.repository.roomStore.loadRoom(activity.roomId)
}
