/*
 * Creates a meeting room through the repository. On success it opens the meeting screen with the
 * returned roomId and meetingId. On failure it shows the error text, or a fixed fallback when
 * there is none. After either outcome it clears loading and re-enables the create button.
 */
package app.chat.ui

import android.widget.Toast
import com.cysara.changliao.MeetingActivity
import com.cysara.changliao.MeetingListActivity

class CreateMeetingCoroutine(
    private val activity: MeetingListActivity,
) {

    suspend fun run() {
        val result = activity.repository.createMeetingRoom()

        result.onSuccess { config ->
            val roomId = config.get("roomId").asString
            val meetingId = config.get("meetingId").asString
            activity.startActivity(MeetingActivity.createIntent(activity, roomId, meetingId, true))
        }

        result.onFailure { error ->
            Toast.makeText(
                activity,
                error.message ?: "创建会议失败",
                Toast.LENGTH_SHORT,
            ).show()
        }

        activity.isLoading = false
        activity.create.isEnabled = true
    }
}
