/*
 * Dispatches the profile's popup menu by each item's title text. Depending on the title, it opens
 * the group's QR screen, opens a remark dialog whose save button goes to ActionClickListener kind
 * 4, pins a home-screen shortcut to the room, or runs AvatarSaver in the activity's lifecycle
 * scope.
 */
package app.chat.ui

import android.content.Intent
import android.view.MenuItem
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch

/** The entries of the chat profile's "more" menu (ProfileMenuClickListener kind 1). */
class ProfileMenuItemClickListener(private val activity: ProfileActivity) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Matching is on the visible title string, so an entry renamed without changing this list
        // falls through to false.
        when (item.title?.toString()) {
            "群 ID / 群二维码" -> showGroupCode()
            "编辑联系人" -> {
                val input = EditText(activity)
                input.hint = "输入备注名称"
                input.maxLines = 1
                AlertDialog.Builder(activity)
                    .setTitle("编辑联系人")
                    .setView(input)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("保存", ActionClickListener(4, input, activity))
                    .show()
            }
            "添加到主屏幕" -> addShortcut()
            "保存到相册" -> activity.lifecycleScope.launch { AvatarSaver(activity)() }
            else -> return false
        }
        // True tells the popup the click was consumed; unmatched titles have already returned
        // false.
        return true
    }

    private fun showGroupCode() {
        // Without a loaded group nothing happens; a null or blank group id shows a toast instead
        // of opening the QR screen.
        val group = activity.group ?: return
        val groupId = group.groupId?.takeIf { it.isNotBlank() }
        if (groupId == null) {
            Toast.makeText(activity, "群 ID 暂不可用", Toast.LENGTH_SHORT).show()
            return
        }
        // The group's QR code screen (GroupQrCodeCoroutine draws matrix-im://group/join?groupId=…).
        activity.startActivity(Intent(activity, MyQrActivity::class.java).putExtra("group_id", groupId))
    }

    private fun addShortcut() {
        val title = activity.profileName.text.toString().ifBlank { "聊天" }
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            Toast.makeText(activity, "当前桌面不支持添加快捷方式", Toast.LENGTH_SHORT).show()
            return
        }
        // The shortcut reopens the chat by roomId with the current profile name as title;
        // ACTION_VIEW is set because a pinned shortcut's intent needs an action.
        val intent = ChatActivity.createIntent(activity, activity.roomId, title, 0, null).setAction(Intent.ACTION_VIEW)
        // The id is "room:" plus the room id, so repeated requests for one room use the same
        // shortcut id.
        val shortcut = ShortcutInfoCompat.Builder(activity, "room:" + activity.roomId)
            .setShortLabel(title)
            .setIcon(IconCompat.createWithResource(activity, R.drawable.ic_launcher))
            .setIntent(intent)
            .build()
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)
        Toast.makeText(activity, "已请求添加到主屏幕", Toast.LENGTH_SHORT).show()
    }
}
