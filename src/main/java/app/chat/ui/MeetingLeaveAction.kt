package app.chat.ui

import androidx.appcompat.app.AlertDialog
import com.cysara.changliao.MeetingActivity

class MeetingLeaveAction(
    private val meeting: MeetingWindow
) {

    operator fun invoke() {
        // Does nothing if the host is gone or is not a MeetingActivity.
        val meetingActivity = meeting.hostRef.get() as? MeetingActivity ?: return
        val session = meetingActivity.session
        if (session?.audioPending == true) {
            AlertDialog.Builder(meetingActivity)
                .setTitle("离开会议页面")
                .setItems(
                    arrayOf(
                        "最小化会议（保持参会）",
                        "退出 / 结束会议"
                    )
                ) { _, which ->
                    when (which) {
                        // Index 1 is the exit item. It finishes the activity.
                        1 -> meetingActivity.finish()
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        } else {
            // Clicking the page's own leave button lets the page run its leave flow.
            session?.webView?.evaluateJavascript("document.getElementById('leave').click()", null)
        }
    }
}
