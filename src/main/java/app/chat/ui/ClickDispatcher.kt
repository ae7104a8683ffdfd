package app.chat.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.MeetingActivity
import com.cysara.changliao.MentionPickerActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.PointsAddressEditActivity
import com.cysara.changliao.PointsCheckoutActivity
import com.cysara.changliao.PointsMallActivity
import com.cysara.changliao.PointsProductDetailActivity
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.UserSearchActivity
import com.cysara.changliao.VideoPlayerActivity
import app.ui.ActionCallback
import app.address.AddressAdapter
import app.preview.ImagePreviewIntents
import io.sentry.Breadcrumb
import io.sentry.Sentry
import app.model.ConversationItem
import app.model.RoomProfileMember
import app.model.RoomMediaItem
import app.model.FriendSummary
import app.model.LinkItem
import app.model.RedPacketDetail
import app.model.UserCard
import app.model.GroupSearchResult
import app.model.PointsProduct
import app.model.GifFavorite
import app.model.ContactList
import app.chat.ui2.LinkViewHolder
import app.chat.ui2.FriendRequestHolder
import app.chat.ui2.PopupActionHolder
import app.chat.ui2.MessageViewHolder
import app.chat.ui2.ContactViewHolder
import app.chat.ui2.ConversationViewHolder
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Routes each click by `kind`: `target` and `payload` are cast to the types that branch expects,
 * so a mismatched pair throws ClassCastException when clicked, not when built.
 */
class ClickDispatcher(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : View.OnClickListener {

    /**
     * Runs the `kind` branch and returns. Branches that start work launch a coroutine on the host
     * activity and return without waiting for it.
     */
    override fun onClick(view: View) {
        // Any `kind` outside 0 to 19 falls to the `else` branch, which expects a PopupActionHolder
        // and a PopupWindow.
        when (kind) {
            0 -> {
                val activity = target as ChatActivity
                // The reply target is read at click time, so the GIF goes out as a reply to
                // whatever message is being replied to at that moment.
                val message = activity.replyingTo
                val gif = payload as GifFavorite
                activity.lifecycleScope.launch(block = SendMessageCoroutine(activity, gif, message))
            }
            1 -> {
                val item = payload as RoomMediaItem
                (target as ActionCallback).invoke(item)
            }
            2 -> {
                val holder = target as ItemViewHolder
                // The checkbox is flipped by hand instead of through its own click handling, and
                // the new state is passed on with the contact id.
                val checked = !holder.checkBox.isChecked
                holder.checkBox.isChecked = checked
                val option = payload as ContactItem
                holder.onToggle(option.id, checked)
            }
            3 -> {
                val state = target as GroupMembersPanel
                // Clicks are ignored while a member action runs or the list is still loading.
                if (!state.busy && !state.loading) {
                    val member = payload as RoomProfileMember
                    // Rows whose username is blank or exactly "****" never react.
                    if (member.username.isNotBlank() && member.username != "****") {
                        val activity = state.activity
                        if (state.isTransfer) {
                            // Transfer needs the owner, and `busy` is checked again
                            // before the confirm dialog opens.
                            if (!state.isOwner || state.busy) return
                            // A null or blank display name falls back to the username, both in the
                            // dialog text and in the action list title.
                            val displayName = member.displayName?.takeIf { it.isNotBlank() } ?: member.username
                            AlertDialog.Builder(activity)
                                .setTitle("确认转让群主")
                                .setMessage("将群主转让给 $displayName？转让后你将成为管理员。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("确认转让", MemberActionListener(state, member, 0))
                                .show()
                        } else {
                            // Outside edit mode nothing happens. Anyone but the owner must
                            // be an admin.
                            if (!state.editing) return
                            // Editing needs owner or admin rights: a plain member in edit mode
                            // still gets no menu.
                            if (!state.isOwner && !state.isAdmin) return
                            // The owner is never actionable. Admins are actionable only by
                            // the owner.
                            if (member.role == "OWNER" || (!state.isOwner && member.role == "ADMIN")) return
                            // The current user's own row is skipped.
                            if (member.username == state.repository.sessionStore.currentUsername()) return
                            // A null mute time counts as 0, so the member is treated as not muted.
                            // If `mutedUntil` is later than now, the first item becomes the unmute
                            // label.
                            val mutedUntil = member.mutedUntil ?: 0L
                            // The dialog reports the chosen index, so this order is fixed: the
                            // mute toggle at 0, kick at 1, and the admin toggle at 2 only for the
                            // owner.
                            val actions = mutableListOf(
                                if (mutedUntil > System.currentTimeMillis()) "解除禁言" else "禁言",
                                "踢出群聊"
                            )
                            // The admin toggle is offered only to the owner.
                            if (state.isOwner) {
                                actions.add(if (member.role == "ADMIN") "取消管理员" else "设为管理员")
                            }
                            AlertDialog.Builder(activity)
                                .setTitle(member.displayName?.takeIf { it.isNotBlank() } ?: member.username)
                                .setItems(actions.toTypedArray(), MemberActionListener(state, member, 1))
                                .show()
                        }
                    }
                }
            }
            4 -> {
                // A null payload is the "everyone" row: it returns the name "所有人" and the token
                // "all".
                val member = payload as RoomProfileMember?
                val name = member?.displayName ?: (if (member != null) member.username else "所有人")
                // The token prefers `mentionToken` and falls back to the username when that is
                // null.
                val token = if (member == null) "all" else member.mentionToken ?: member.username
                (target as MentionPickerActivity).setResult(Activity.RESULT_OK, Intent().putExtra("name", name).putExtra("token", token))
                // `target` is already smart-cast to MentionPickerActivity by the cast above, so
                // `finish` closes the picker right after the result is set.
                target.finish()
            }
            5 -> {
                MyQrActivity.buildQrCode(target as MyQrActivity, payload as String)
            }
            6 -> {
                val activity = target as PointsAddressActivity
                activity.startActivity(
                    Intent(activity, PointsAddressEditActivity::class.java)
                        .putExtra("addressId", (payload as JSONObject).getString("id"))
                )
            }
            7 -> {
                val activity = target as PointsAddressEditActivity
                val regionField = payload as TextView
                // The same RegionPicker callback is used whether provinces are cached or still
                // loading, so both paths open the same picker.
                val callback = RegionPicker(activity, regionField, 0)
                val provinces = activity.provinces
                // A cached province list opens the picker at once. Otherwise a message is shown,
                // and the load coroutine later hands its result to the callback.
                if (provinces != null) {
                    callback.invoke(provinces)
                } else {
                    activity.showMessage("正在加载省市区…")
                    activity.lifecycleScope.launch(block = ProvinceLoadCoroutine(activity, callback))
                }
            }
            8 -> {
                val activity = target as PointsCheckoutActivity
                // `submitting` blocks a second checkout while one is running. It is set, and the
                // button disabled, before the coroutine is launched.
                if (!activity.submitting) {
                    // A new AddressAdapter is built over the activity only to read the current
                    // selection. With no selection, the user is sent to the address list instead
                    // of checking out.
                    val selected = AddressAdapter(activity).selectedAddress()
                    if (selected == null) {
                        activity.showMessage("请先选择收货地址")
                        activity.startActivity(Intent(activity, PointsAddressActivity::class.java))
                    } else {
                        activity.submitting = true
                        activity.submit.isEnabled = false
                        activity.submit.text = "提交中…"
                        val product = payload as PointsProduct
                        activity.lifecycleScope.launch(block = CheckoutCoroutine(activity, product, selected))
                    }
                }
            }
            9 -> {
                val activity = target as PointsMallActivity
                activity.startActivity(
                    Intent(activity, PointsProductDetailActivity::class.java)
                        .putExtra("productId", (payload as PointsProduct).id)
                )
            }
            10 -> {
                val packetId = (payload as RedPacketDetail).id
                val activity = target as RedPacketActivity
                // The breadcrumb is recorded before the claim starts, so it is already in place
                // for any Sentry event that follows during the claim.
                val breadcrumb = Breadcrumb()
                breadcrumb.category = "app.operation"
                breadcrumb.message = "red_packet.claim"
                Sentry.addBreadcrumb(breadcrumb)
                activity.setLoading(true)
                activity.lifecycleScope.launch(block = RedPacketClaimCoroutine(activity, packetId))
            }
            11 -> {
                val row = target as SearchResultHolder
                // The search keyword is read from the holder's host owner, which must be a
                // UserSearchActivity, and is passed along with the chosen user.
                row.onUserSelected.invoke(payload as UserCard, (row.host.owner as UserSearchActivity).keyword)
            }
            12 -> {
                (target as SearchResultHolder).onGroupSelected.invoke(payload as GroupSearchResult)
            }
            13 -> {
                val activity = target as VideoPlayerActivity
                val url = payload as String
                // On API 28 and lower, saving needs WRITE_EXTERNAL_STORAGE. Without it this click
                // only requests it and asks the user to tap again; no save starts.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    // Request code 2050 marks this request in the activity's permission result
                    // callback.
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2050
                    )
                    Toast.makeText(activity, "请允许存储权限后再次保存", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "正在保存视频…", Toast.LENGTH_SHORT).show()
                    // The save runs on VideoSaveScope.scope, not on the activity's lifecycleScope.
                    VideoSaveScope.scope.launch(block = VideoSaveCoroutine(activity, url))
                }
            }
            14 -> {
                val holder = target as MessageViewHolder
                val context = holder.itemView.context
                // Unchecked cast: the list's elements are only checked as String when `resolveUrl`
                // gets them.
                val list = payload as List<String>
                // Each raw entry is turned into a full URL before the preview opens, in the same
                // order as given.
                val urls = list.map { MessageViewHolder.resolveUrl(it) }
                context.startActivity(ImagePreviewIntents.createIntent(context, urls, 8))
            }
            15 -> {
                val holder = target as MessageViewHolder
                val context = holder.itemView.context
                val pair = payload as Pair<*, *>
                // Both halves of the pair must be Strings, or the cast throws before the meeting
                // screen opens.
                context.startActivity(MeetingActivity.createIntent(context, pair.first as String, pair.second as String, false))
            }
            16 -> {
                (target as ContactViewHolder).onItemClick.invoke(payload as ContactList.ContactItem)
            }
            17 -> {
                val holder = target as ConversationViewHolder
                val item = payload as ConversationItem
                holder.onItemClick.invoke(item)
            }
            18 -> {
                val holder = target as LinkViewHolder
                val item = payload as LinkItem
                holder.onItemClick.invoke(item)
            }
            19 -> {
                val holder = target as FriendRequestHolder
                val friend = payload as FriendSummary
                holder.onItemClick.invoke(friend)
            }
            else -> {
                val popup = payload as PopupWindow
                val holder = target as PopupActionHolder
                // The popup is dismissed before its action runs, so the action never runs with the
                // popup still showing.
                popup.dismiss()
                holder.invoke()
            }
        }
    }
}
