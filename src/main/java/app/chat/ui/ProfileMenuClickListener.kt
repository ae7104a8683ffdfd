/*
 * Handles clicks on the profile screen, with action choosing what happens. The choices are closing
 * the screen, a popup menu, group management, an invite dialog, an invite-policy chooser and media
 * lists by type. Group, role and saving state are read from the activity at click time, so the
 * checks follow later changes to them.
 */
package app.chat.ui

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import app.ui.ActionCallback
import app.ui.ChoiceDialogBuilder
import com.cysara.changliao.GroupManageActivity
import com.cysara.changliao.ProfileActivity
import kotlin.jvm.internal.Ref

class ProfileMenuClickListener(
    private val activity: ProfileActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.finish()
            1 -> {
                PopupMenu(activity, view).apply {
                    // Only a loaded, non-direct group adds the group ID item; a null group gives
                    // null, which is not false.
                    if (activity.group?.direct == false) {
                        menu.add("群 ID / 群二维码")
                    }
                    menu.add("编辑联系人")
                    menu.add("添加到主屏幕")
                    menu.add("保存到相册")
                    setOnMenuItemClickListener(ProfileMenuItemClickListener(activity))
                    show()
                }
            }
            // The member list; only owners and admins get its controls.
            2 -> activity.startActivity(Intent(activity, GroupManageActivity::class.java).putExtra("roomId", activity.roomId))
            3 -> {
                val dialog = activity.inviteDialog
                // A dialog is only built when none is cached or the cached one is closed, so
                // repeated taps don't stack dialogs; the new one replaces the cached reference.
                if (dialog == null || !dialog.dialog.isShowing) {
                    val repository = activity.repository
                    val roomId = activity.roomId
                    val callback = ActionCallback(12, activity)
                    val cachedDialog = InviteDialog(activity, repository, roomId, callback)
                    cachedDialog.show()
                    activity.inviteDialog = cachedDialog
                }
            }
            4 -> {
                val group = activity.group ?: return
                // Unlike action 2, this only opens management for an owner or admin of a
                // non-direct group; a null group returns without doing anything.
                if (!group.direct && group.currentUserRole in setOf("OWNER", "ADMIN")) {
                    activity.startActivity(Intent(activity, GroupManageActivity::class.java).putExtra("roomId", activity.roomId))
                }
            }
            5 -> {
                val group = activity.group ?: return
                // The chooser does not open while activity.saving is true.
                if (!group.direct && !activity.saving && group.currentUserRole in setOf("OWNER", "ADMIN")) {
                    // The same IntRef is passed to the choice listener and the confirm listener,
                    // so both work on one selected index.
                    val ref = Ref.IntRef()
                    // A policy missing from inviteValues gives indexOf -1, which is raised to 0,
                    // so the first option is preselected.
                    ref.element = activity.inviteValues.indexOf(group.invitePolicy).coerceAtLeast(0)
                    val builder = ChoiceDialogBuilder(activity).withTitle()
                    builder.setSingleChoiceItems(
                        arrayOf<CharSequence>(
                            "需管理员审批\n邀请后由管理员审核入群",
                            "无需审批\n邀请后可直接加入群聊",
                            "禁止入群\n暂停所有成员邀请入群"
                        ),
                        ref.element,
                        ClickActionListener(7, ref)
                    )
                    builder.withCancelButton()
                    builder.withConfirmButton(AddressDeleteListener(activity, ref, group, 1))
                    builder.show()
                }
            }
            // Each media action passes a type key and a title; any action above 8 falls through to
            // audio.
            6 -> activity.openMedia("images", "图片")
            7 -> activity.openMedia("videos", "视频")
            8 -> activity.openMedia("files", "文件")
            else -> activity.openMedia("audio", "语音消息")
        }
    }
}
