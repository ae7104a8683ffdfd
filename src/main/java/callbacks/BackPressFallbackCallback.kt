package callbacks

import androidx.activity.OnBackPressedCallback
import app.chat.ui.MeetingLeaveAction
import app.chat.ui.MeetingWindow

/**
 * Back on the meeting screen. In a meeting it asks whether to minimise or leave
 * ([MeetingLeaveAction]); before joining the page's own leave button runs its leave flow, and a
 * page without one (not loaded) is closed here.
 */
class BackPressFallbackCallback(private val meeting: MeetingWindow) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        if (meeting.audioPending) {
            MeetingLeaveAction(meeting)()
            return
        }
        meeting.webView.evaluateJavascript(
            "(function(){var b=document.getElementById('leave');if(b){b.click();return true}return false})()"
        ) { clicked ->
            if (clicked != "true") meeting.destroy()
        }
    }
}
