/*
 * One DialogInterface.OnClickListener serves several dialogs: the integer kind picks a branch in
 * onClick, and first and second carry that branch's objects, which are cast back to their concrete
 * types only when a button is clicked. So the caller must pair each kind with the argument types
 * its branch expects. Most branches launch a task block in the owning activity's lifecycleScope,
 * which ties the work to that activity's lifecycle. Any kind outside 0 to 7 falls to the
 * conversation-list branch, which uses the fragment's viewLifecycleOwner scope instead.
 */
package app.chat.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.chat.ui2.ConversationListFragment
import app.chat.ui2.ClearHistoryTask
import app.model.ConversationItem
import app.model.GifFavorite
import app.model.MediaItem
import app.model.PayoutAccount
import app.model.RoomProfileMember
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.PayoutAccountsActivity
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.launch

/** 对话框按钮回调，按 kind 分派到各页面的处理逻辑。 */
class ActionClickListener(val kind: Int, val first: Any?, val second: Any?) : DialogInterface.OnClickListener {

    /**
     * Fixes kind 6 and stores the EditText as first and the activity as second, the order that
     * branch 6 reads them in.
     */
    constructor(activity: UserDetailActivity, input: EditText) : this(6, input, activity)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val activity = second as AccountCenterActivity
                val nickname = (first as EditText).text.toString().trim()
                // A nickname that is empty after trimming only shows a toast. Otherwise the task
                // gets the current avatarUrl, or an empty string when userProfile is null.
                if (nickname.isEmpty()) Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show()
                else activity.lifecycleScope.launch(block = UpdateNicknameTask(activity, nickname, (activity.userProfile?.avatarUrl ?: "")))
            }
            1 -> (first as ChatActivity).let { it.lifecycleScope.launch(block = DeleteGifTask(it, second as GifFavorite)) }
            2 -> {
                // The checked position of the single-choice list picks the forward format.
                // Position 1 turns each media item into its own message, typed m.video when its
                // MIME type starts with "video/" and m.image otherwise, with images cleared. Any
                // other position keeps one message that carries the whole list plus the first
                // item's mediaUrl. For example, three items at position 1 give three messages.
                val checkedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                val picker = first as ForwardPickerActivity
                val media = second as ArrayList<MediaItem>
                val messages = if (checkedPosition == 1) media.map { item -> picker.message.copy(body = item.fileName ?: "媒体", msgtype = if (item.mimeType.orEmpty().startsWith("video/")) "m.video" else "m.image", mediaUrl = item.mediaUrl, fileName = item.fileName, mimeType = item.mimeType, fileSize = item.fileSize, images = null) } else listOf(picker.message.copy(images = media, mediaUrl = media.firstOrNull()?.mediaUrl))
                picker.messages = messages; picker.loadCurrentRoom()
            }
            3 -> (first as PayoutAccountsActivity).let { it.lifecycleScope.launch(block = DeletePayoutAccountTask(it, second as PayoutAccount)) }
            4 -> {
                val text = (first as EditText).text.toString().trim()
                val activity = second as ProfileActivity
                val username = activity.repository.sessionStore.currentUsername()
                // 未指定对方时，取成员中第一个不是自己的用户
                val target = activity.peerUserId ?: activity.group?.members?.firstOrNull { it.username != username }?.mentionToken?.toLongOrNull()
                val room = activity.group
                // peerUserId wins when set. The fallback mentionToken must parse as a Long, or
                // target stays null. A remark is saved only for a direct room with a known target.
                if (room != null && room.direct && target != null) activity.lifecycleScope.launch(block = SaveContactRemarkTask(activity, target, text))
                else Toast.makeText(activity, "暂时无法识别联系人，请稍后重试", Toast.LENGTH_SHORT).show()
            }
            5 -> {
                val members = second as ArrayList<RoomProfileMember>
                (first as RedPacketActivity).apply {
                    // which indexes members, so the list order must match the dialog's items. A
                    // null userId is stored as 0L, and a null or blank displayName falls back to
                    // username.
                    exclusiveMemberId = members[which].userId ?: 0L; exclusiveMemberName = members[which].let { member -> member.displayName?.takeIf { it.isNotBlank() } ?: member.username }; refreshModeViews()
                }
            }
            6 -> (second as UserDetailActivity).let { it.lifecycleScope.launch(block = SaveRemarkTask(it, first as EditText)) }
            // The tapped index which is passed to RemoveMembersTask together with the list.
            7 -> (first as UserDetailActivity).let { it.lifecycleScope.launch(block = RemoveMembersTask(it, second as List<*>, which)) }
            else -> (first as ConversationListFragment).let { it.viewLifecycleOwner.lifecycleScope.launch(block = ClearHistoryTask(it, second as ConversationItem)) }
        }
    }
}
