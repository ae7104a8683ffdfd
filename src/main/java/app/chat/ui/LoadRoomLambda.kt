package app.chat.ui

import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the room's notification setting (on unless the room is muted), from the cached room list
 * or else from the server, then starts listening to the switch.
 */
class LoadRoomLambda(
    private val activity: ProfileActivity,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val repository = activity.repository
        val roomId = activity.roomId
        val cached = withContext(Dispatchers.IO) { repository.roomStore.cachedSummary(roomId) }
        val room = cached ?: repository.fetchRooms().getOrNull()?.firstOrNull { it.roomId == roomId }
        val enabled = !(room?.muted ?: false)
        activity.notificationSwitch.setOnCheckedChangeListener(null)
        activity.notificationSwitch.isChecked = enabled
        activity.notificationState.text = activity.getString(if (enabled) R.string.notification_enabled else R.string.notification_disabled)
        activity.notificationSwitch.setOnCheckedChangeListener(ProfileCheckedListener(activity, 0))
    }
}
