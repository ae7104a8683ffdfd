/*
 * Fetches the meeting list from the activity's repository and writes the result straight into the
 * activity's views. On success it fills a map keyed by roomId and turns each JSON meeting into a
 * list row with a status and an optional start time. On failure it clears the list and shows the
 * error message. On both paths it then hides the spinner and clears isLoading.
 */
package app.chat.ui

import android.view.View
import app.chat.ui2.ConversationUtils
import app.model.ContactList
import com.cysara.changliao.MeetingListActivity
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

class MeetingListLoader(private val activity: MeetingListActivity) {
    suspend fun load(scope: CoroutineScope) {
        val result = activity.repository.getMeetings()
        if (result.isSuccess) {
            // "Create" is enabled only after a successful load.
            activity.create.isEnabled = true
            val response = result.getOrThrow()
            val meetings = response.getAsJsonArray("meetings")
            val items = meetings.map { it.asJsonObject }
            activity.meetings = items.associateBy { it.get("roomId").asString }
            activity.adapter.setItems(
                items.map { meeting ->
                    val title = meeting.get("title").asString.ifBlank { "即时会议" }
                    val start = meeting.get("startsAt").asLong
                    // Order matters: ended wins over started, and a positive startsAt only picks
                    // the booked status when neither flag is set; a started meeting with startsAt
                    // 90 still shows the in-progress label plus its time.
                    val status = when {
                        meeting.get("ended").asBoolean -> "已结束"
                        meeting.get("started").asBoolean -> "进行中"
                        start > 0 -> "已预约 · 发起人可提前进入"
                        else -> "待开始"
                    }
                    // startsAt is in seconds and Date wants milliseconds, so 90 becomes 90000; a
                    // value of 0 or less adds no time suffix.
                    val time = if (start > 0) " · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(start * 1000)) else ""
                    ContactList.ContactItem(meeting.get("roomId").asString, title, status + time, ConversationUtils.avatarResId(title), true)
                }
            )
            // The empty-list hint is always set but is only made visible when there are no items.
            activity.statusText.text = "暂无会议，点击右上角发起会议"
            activity.statusText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
        // This is checked on its own rather than as an else branch; a failure clears rows left
        // from an earlier load and uses the fallback text when the exception has no message.
        result.exceptionOrNull()?.let {
            activity.adapter.setItems(emptyList())
            activity.statusText.text = it.message ?: "会议加载失败，请刷新重试"
            activity.statusText.visibility = View.VISIBLE
        }
        activity.loading.visibility = View.GONE
        activity.isLoading = false
    }
}
