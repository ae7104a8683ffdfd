/*
 * Runs one control action of the group members panel, chosen by the code given at construction. 0
 * closes the activity, 1 toggles edit mode and refreshes the controls, 2 opens an invite dialog,
 * and 3 opens the owner picker for the room. 4 asks to confirm flipping mute-all, and any other
 * code reloads the members.
 */
package app.chat.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import app.ui.ActionCallback
import com.cysara.changliao.GroupOwnerPickerActivity

class ChatMenuClickListener(
    private val host: GroupMembersPanel,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> host.activity.finish()
            1 -> {
                host.editing = !host.editing
                host.refreshControls()
            }
            2 -> InviteDialog(
                host.activity,
                host.repository,
                host.roomId,
                ActionCallback(8, host),
            ).show()
            3 -> {
                val activity = host.activity
                activity.startActivity(
                    Intent(host.activity, GroupOwnerPickerActivity::class.java)
                        .putExtra("roomId", host.roomId),
                )
            }
            4 -> {
                // The button's tag holds the current mute-all state, so any tag other than true,
                // null included, makes the dialog offer to turn mute-all on.
                val next = host.muteAllButton.tag != true
                AlertDialog.Builder(host.activity)
                    .setTitle(if (next) "开启全员禁言" else "取消全员禁言")
                    .setMessage(if (next) "开启后普通成员将无法发送消息" else "允许普通成员继续发言")
                    .setNegativeButton("取消", null)
                    .setPositiveButton(
                        "确定",
                        MuteAllClickListener(host, next),
                    )
                    .show()
            }
            else -> host.loadMembers(false)
        }
    }
}
