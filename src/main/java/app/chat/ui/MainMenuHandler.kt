/*
 * MainActivity uses one object both as the result callback of its QR scan launcher and as its
 * popup menu listener. Menu id 3 starts QrScanActivity through qrScanLauncher. The "qr_text" extra
 * from that result comes back to onActivityResult, which routes group join links to the group
 * search and valid friend links to a friend request, and shows any other text in a dialog.
 */
package app.chat.ui

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.CreateGroupActivity
import com.cysara.changliao.MainActivity
import com.cysara.changliao.MeetingActivity
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import com.cysara.changliao.UserSearchActivity
import kotlinx.coroutines.launch

/** MainActivity 的扫码结果回调与菜单点击处理：建群、搜索用户、扫码、发起会议。 */
class MainMenuHandler(val activity: MainActivity) : ActivityResultCallback<ActivityResult>, PopupMenu.OnMenuItemClickListener {

    override fun onActivityResult(result: ActivityResult) {
        val value = result.data?.getStringExtra("qr_text")
        if (!value.isNullOrBlank()) {
            // A parse failure becomes null, so the text falls through to the plain result dialog.
            val groupUri = runCatching { Uri.parse(value.trim()) }.getOrNull()
            // 群二维码进入群搜索，好友二维码按用户编号加好友，其余内容只展示。
            if (groupUri != null && groupUri.scheme == "matrix-im" && groupUri.host == "group" && groupUri.path == "/join") activity.startActivity(Intent(activity, UserSearchActivity::class.java).putExtra("groupQuery", value.trim()))
            else {
                val friendUri = groupUri?.takeIf { it.scheme == "matrix-im" && it.host == "friend" && it.path == "/add" }
                val identifier = friendUri?.getQueryParameter("userCode")?.trim()
                // The userCode must be exactly ten digits with a non-zero first digit.
                // "1234567890" sends a request, while "0123456789", "12345" or a missing parameter
                // only shows the raw text.
                if (identifier.isNullOrBlank() || !identifier.matches("[1-9][0-9]{9}".toRegex())) AlertDialog.Builder(activity).setTitle(R.string.scan_result_title).setMessage(value).setPositiveButton(android.R.string.ok, null).show()
                else activity.lifecycleScope.launch(block = SendFriendRequestTask(activity, identifier))
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            1 -> activity.startActivity(Intent(activity, CreateGroupActivity::class.java))
            2 -> activity.startActivity(Intent(activity, UserSearchActivity::class.java))
            3 -> activity.qrScanLauncher.launch(Intent(activity, QrScanActivity::class.java))
            // When a meeting is active, no new one starts. Its MeetingActivity is reopened from
            // the stored appContext, and NEW_TASK is needed because that context is not an
            // activity.
            4 -> MeetingSession.activeMeeting?.let {
                Toast.makeText(activity, "请先结束或离开当前会议", Toast.LENGTH_SHORT).show()
                it.appContext.startActivity(MeetingActivity.createIntent(it.appContext, it.roomId, it.meetingId, it.creationEntry).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            } ?: run {
                // The flag is set before the task launches, so a repeated tap returns early
                // instead of starting a second meeting.
                if (activity.meetingStarting) return true
                activity.meetingStarting = true
                activity.lifecycleScope.launch(block = StartMeetingTask(activity))
            }
        }
        // Returns true for every id, unknown ones included, so each click counts as handled.
        return true
    }
}
