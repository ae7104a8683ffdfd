package meeting

import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import app.chat.ui.CreateMeetingCoroutine
import com.cysara.changliao.MeetingListActivity
import kotlinx.coroutines.launch

/**
 * The meeting list's toolbar items: 0 "发起会议" creates a meeting and opens it (ignored while a
 * load or a creation runs), 1 "刷新" reloads the list.
 */
class MeetingMenuItemListener(private val activity: MeetingListActivity, private val kind: Int) : MenuItem.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (kind) {
            0 -> {
                if (activity.isLoading) return true
                // CreateMeetingCoroutine clears both when it is done.
                activity.isLoading = true
                activity.create.isEnabled = false
                activity.lifecycleScope.launch { CreateMeetingCoroutine(activity).run() }
            }
            else -> activity.loadMeetings()
        }
        return true
    }
}
