/*
 * Handles leaving a meeting page. If the host activity's session has pending audio, it offers a
 * dialog to minimise or leave; otherwise it clicks the page's own leave button through JavaScript.
 */
package app.chat.ui

import androidx.appcompat.app.AlertDialog
import com.cysara.changliao.MeetingActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class MeetingLeaveAction(
    private val meeting: MeetingWindow
) : suspend (CoroutineScope) -> Unit {

    /** The form WebBridge.back() launches. */
    constructor(meeting: MeetingWindow, @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?) : this(meeting)

    override suspend fun invoke(scope: CoroutineScope) = invoke()

    operator fun invoke() {
        // If hostRef.get() returns null or a host that is not a MeetingActivity, the action does
        // nothing.
        val meetingActivity = meeting.hostRef.get() as? MeetingActivity ?: return
        val session = meetingActivity.session
        if (session?.audioPending == true) {
            AlertDialog.Builder(meetingActivity)
                .setTitle("离开会议页面")
                .setItems(
                    arrayOf(
                        "最小化会议（保持参会）",
                        "退出 / 结束会议"
                    ),
                    // Item 0 minimises the meeting; item 1 runs the page's own leave flow.
                    MeetingDialogClickListener(meetingActivity, 1)
                )
                .setNegativeButton("取消", null)
                .show()
        } else {
            // A null session or a null web view makes this a no-op.
            session?.webView?.evaluateJavascript("document.getElementById('leave').click()", null)
        }
    }
}
