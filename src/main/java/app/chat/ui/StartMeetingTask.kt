package app.chat.ui

import android.widget.Toast
import app.data.ChatService
import com.cysara.changliao.MainActivity
import com.cysara.changliao.MeetingActivity
import kotlinx.coroutines.CoroutineScope

/**
 * "+" menu item 4 with no meeting in progress: creates a meeting (POST api/meetings) and opens it
 * as its creator. The failure message is shown as a toast; either way the menu may start again.
 */
class StartMeetingTask(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ChatService(activity).createMeetingRoom()
                .onSuccess { config ->
                    val roomId = config.get("roomId").asString
                    val meetingId = config.get("meetingId")?.takeUnless { it.isJsonNull }?.asString
                    activity.startActivity(MeetingActivity.createIntent(activity, roomId, meetingId, true))
                }
                .onFailure { error ->
                    Toast.makeText(activity, error.message ?: "创建会议失败", Toast.LENGTH_SHORT).show()
                }
        } finally {
            activity.meetingStarting = false
        }
    }
}
