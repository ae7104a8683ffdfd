/*
 * Saves a room's mute flag and acts only on failure, putting the switch and its label back from
 * the activity's fields; success leaves the screen as the user set it.
 */
package app.chat.ui

import android.widget.Toast
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope

/** Saves the notification switch (muted = !enabled); a failure puts the switch back. */
class SaveNotificationLambda(
    private val activity: ProfileActivity,
    private val enabled: Boolean,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.repository.setRoomFlags(activity.roomId, null, !enabled, null).onFailure { error ->
            Toast.makeText(activity, error.message ?: "设置失败", Toast.LENGTH_SHORT).show()
            // The listener is detached first so that setting isChecked back does not fire
            // ProfileCheckedListener and save the old value again.
            activity.notificationSwitch.setOnCheckedChangeListener(null)
            activity.notificationSwitch.isChecked = !enabled
            activity.notificationState.text = activity.getString(if (!enabled) R.string.notification_enabled else R.string.notification_disabled)
            activity.notificationSwitch.setOnCheckedChangeListener(ProfileCheckedListener(activity, 0))
        }
    }
}
