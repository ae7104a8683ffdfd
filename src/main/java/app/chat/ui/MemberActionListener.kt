/*
 * Resolves the member's shown name, then branches on kind. Kind 0 ignores which, sets the panel's
 * busy flag, redraws the header and runs the transfer in the activity's lifecycleScope. Any other
 * kind uses which to open a second confirm dialog whose OK button hands off to
 * ModerateMemberClickListener or ControllerConfirmListener.
 */
package app.chat.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.model.RoomProfileMember
import kotlinx.coroutines.launch

/**
 * Dialog answers of the member panel. Kind 0: the transfer confirmation (the member becomes the
 * owner, then the picker closes). Kind 1: the member action list built by ClickDispatcher kind 3
 * (0 mute/unmute, 1 remove, 2 admin on/off); each asks once more before it runs.
 */
class MemberActionListener(
    private val panel: GroupMembersPanel,
    private val member: RoomProfileMember,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val activity = panel.activity
        // A null or blank display name falls back to the username.
        val name = member.displayName?.takeIf { it.isNotBlank() } ?: member.username
        when (kind) {
            0 -> {
                // A repeated confirm while a transfer is running is ignored.
                if (panel.busy) return
                panel.busy = true
                // The header is redrawn so it can reflect the new busy state.
                panel.headerAdapter.notifyDataSetChanged()
                activity.lifecycleScope.launch {
                    panel.repository.transferOwner(panel.roomId, member.username)
                        .onSuccess {
                            Toast.makeText(activity, "已将群主转让给 $name", Toast.LENGTH_SHORT).show()
                            // busy is not cleared on success because the activity finishes next.
                            panel.onMemberChanged(member)
                            activity.finish()
                        }
                        .onFailure { error ->
                            panel.busy = false
                            panel.headerAdapter.notifyDataSetChanged()
                            Toast.makeText(activity, error.message ?: "转让失败", Toast.LENGTH_SHORT).show()
                        }
                }
            }
            else -> when (which) {
                0 -> {
                    // Muted only when mutedUntil is in the future; null counts as 0, i.e. not
                    // muted. The Long.MAX_VALUE that ModerateMemberAction stores always counts as
                    // muted.
                    val muted = (member.mutedUntil ?: 0L) > System.currentTimeMillis()
                    val label = if (muted) "解除禁言" else "禁言"
                    // The current muted state is passed as the unmute flag, so confirming on a
                    // muted member unmutes them.
                    AlertDialog.Builder(activity)
                        .setTitle(label)
                        .setMessage(if (muted) "允许 $name 继续发言？" else "禁言后 $name 将无法在群内发言。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", ModerateMemberClickListener(panel, false, member, muted, label))
                        .show()
                }
                // Removal passes remove = true; the unmute flag is then unused by the action.
                1 -> AlertDialog.Builder(activity)
                    .setTitle("踢出群聊")
                    .setMessage("确定将 $name 移出本群？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", ModerateMemberClickListener(panel, true, member, false, "踢出群聊"))
                    .show()
                else -> {
                    // Any role other than exactly ADMIN offers promotion; ADMIN offers demotion.
                    val makeAdmin = member.role != "ADMIN"
                    AlertDialog.Builder(activity)
                        .setTitle(if (makeAdmin) "设为管理员" else "取消管理员")
                        .setMessage(if (makeAdmin) "将 $name 设为管理员？" else "取消 $name 的管理员身份？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", ControllerConfirmListener(panel, member, makeAdmin))
                        .show()
                }
            }
        }
    }
}
