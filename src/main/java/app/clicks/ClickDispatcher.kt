/*
 * Dispatches a tap to one of several screen behaviours chosen by the integer action: confirming a
 * media forward selection, opening a global search hit, picking a default address, deleting a PIN
 * digit, saving a nickname, opening video or image preview, and selecting picker attachments. The
 * four constructor arguments are untyped and are cast only inside the chosen branch, so each
 * caller must pass objects of exactly the types that branch casts to, or the tap throws a
 * ClassCastException. Work that needs suspension, such as opening a person or saving a nickname,
 * is launched in the activity's lifecycleScope.
 */
package app.clicks

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.address.AddressAdapter
import app.chat.ui.ActionClickListener
import app.chat.ui.ClickActionHandler
import app.chat.ui.Conversation
import app.chat.ui.ForwardPickerDialogListener
import app.chat.ui.NicknameUpdateJob
import app.chat.ui.Person
import app.chat.ui.OpenPersonJob
import app.chat.ui.SearchScope
import app.chat.ui.OpenPersonGuard
import app.chat.ui2.AttachmentItem
import app.chat.ui2.AttachmentList
import app.chat.ui2.MediaPickerHolder
import app.chat.ui2.MessageAdapter
import app.chat.ui2.MessageViewHolder
import app.model.ChatMessage
import app.model.MediaItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.GlobalSearchActivity
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.RegisterNicknameActivity
import app.preview.ImagePreviewIntents
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Click listener shared by several screens; [action] selects the handler and
 * the four arguments carry the state that handler needs.
 */
class ClickDispatcher(
    val action: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
) : View.OnClickListener {
    /**
     * Only the default branch uses v, passing it on to a ClickActionHandler; any action value
     * other than 1 to 6 falls through to that branch.
     */
    override fun onClick(v: View?) {
        when (action) {
            1 -> {
                val selectedItems = first as List<MediaItem>
                val checkedItems = fourth as BooleanArray
                // Keeps the items whose index is checked, so checkedItems must be at least as long
                // as selectedItems; for example, items [a, b, c] with checks [true, false, true]
                // gives [a, c].
                val filtered = selectedItems.filterIndexed { index, _ -> checkedItems[index] }
                if (filtered.isEmpty()) {
                    Toast.makeText(second as ForwardPickerActivity, "请至少选择一项", Toast.LENGTH_SHORT).show()
                } else {
                    val dialog = third as AlertDialog
                    val activity = second as ForwardPickerActivity
                    // The picker dialog is dismissed before the send-mode dialog is built, and
                    // index 0 ("send as a group") is preselected; the filtered list goes to
                    // ActionClickListener(2, ...).
                    dialog.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle("发送方式")
                        .setSingleChoiceItems(arrayOf<CharSequence>("作为一组发送", "逐张发送"), 0, null)
                        .setNegativeButton("取消", ForwardPickerDialogListener(activity, 1))
                        .setPositiveButton("确定", ActionClickListener(2, activity, filtered))
                        .show()
                }
            }
            2 -> {
                val activity = second as GlobalSearchActivity
                val payload = third as JsonObject
                val username = GlobalSearchActivity.getStringField(payload, "username")
                val roomId = GlobalSearchActivity.getStringField(payload, "roomId")
                // The first two scopes open a person, the third opens a room.
                val hit: Any? = when ((first as SearchScope).ordinal) {
                    0, 1 -> {
                        // A blank username yields null, which reaches the incomplete-result toast
                        // below rather than opening an empty profile.
                        if (username.isNotBlank()) Person(username) else null
                    }
                    2 -> {
                        if (roomId.isNotBlank()) Conversation(roomId) else null
                    }
                    else -> {
                        throw NoWhenBranchMatchedException()
                    }
                }
                when (hit) {
                    is Conversation -> {
                        val room = hit.roomId
                        // When the payload has a blank roomTitle, the chat screen is titled with
                        // activity.getDisplayTitle(payload) instead.
                        val roomTitle = GlobalSearchActivity.getStringField(payload, "roomTitle")
                        activity.startActivity(
                            ChatActivity.createIntent(
                                activity,
                                room,
                                if (roomTitle.isBlank()) activity.getDisplayTitle(payload) else roomTitle,
                                0,
                                null
                            )
                        )
                    }
                    is Person -> {
                        val task = fourth as OpenPersonGuard
                        // The person is opened in a coroutine tied to the activity's lifecycle, so
                        // it is cancelled when that lifecycle is destroyed; the OpenPersonGuard is
                        // handed to the job along with the hit and payload.
                        activity.lifecycleScope.launch(block = OpenPersonJob(task, activity, hit, payload, null))
                    }
                    null -> {
                        Toast.makeText(activity, "搜索结果信息不完整，请重新搜索", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        throw NoWhenBranchMatchedException()
                    }
                }
            }
            3 -> {
                val list = first as List<JSONObject>
                // Mutates each JSONObject in place so that exactly the entries whose "id" equals
                // the chosen entry's id get default=true and all others get false; the same list
                // is then given to the adapter, and the activity is notified.
                list.forEach {
                    it.put(
                        "default",
                        it.optString("id") == (fourth as JSONObject).optString("id")
                    )
                }
                (second as AddressAdapter).setItems(list)
                (third as PointsAddressActivity).onAddressesChanged()
            }
            4 -> {
                val busy = first as Ref.BooleanRef
                // While the busy flag is set, backspace taps are ignored, so the password cannot
                // change while it is in use.
                if (!busy.element) {
                    val password = second as StringBuilder
                    if (password.isNotEmpty()) {
                        // Removes only the last digit, for example "123" becomes "12"; an empty
                        // password leaves everything unchanged.
                        password.deleteCharAt(password.length - 1)
                        (third as TextView).text = ""
                        val pinDots = fourth as ArrayList<Any>
                        RedPacketActivity.renderPasswordDots(pinDots as ArrayList<TextView>, password)
                    }
                }
            }
            5 -> {
                val editText = first as TextInputEditText
                // A null text becomes an empty string, and surrounding spaces are dropped, so "
                // abc " is saved as "abc".
                val newValue = editText.text?.toString()?.trim().orEmpty()
                if (newValue.isEmpty()) {
                    Toast.makeText(second as RegisterNicknameActivity, "请输入昵称", Toast.LENGTH_SHORT).show()
                } else if (newValue.length > 50) {
                    Toast.makeText(second as RegisterNicknameActivity, "昵称最多 50 个字符", Toast.LENGTH_SHORT).show()
                } else {
                    val progress = third as ProgressBar
                    // The progress bar is shown and the save button disabled before launching, so
                    // further taps cannot start a second save while this one is pending; both
                    // views are passed to the job.
                    progress.visibility = View.VISIBLE
                    val saveBtn = fourth as MaterialButton
                    saveBtn.isEnabled = false
                    (second as RegisterNicknameActivity).lifecycleScope.launch(block = NicknameUpdateJob(second as RegisterNicknameActivity, newValue, progress, saveBtn, null))
                }
            }
            6 -> {
                val msg = first as ChatMessage
                // Videos open directly with third as the media URL; a null body falls back to the
                // title "视频".
                if (msg.msgtype == "m.video") {
                    val holder = second as MessageViewHolder
                    val title = msg.body ?: "视频"
                    holder.openMedia(third as String, title, msg.roundVideo, holder.durationText)
                } else {
                    val adapter = fourth as MessageAdapter
                    // Collects every previewable image of the conversation, skipping videos inside albums.
                    val mediaUrls = run {
                        val urls = ArrayList<String>()
                        adapter.messages.forEach { item ->
                            when (item.msgtype) {
                                "m.image", "m.gif" -> {
                                    // Null or blank image URLs are skipped; kept URLs are passed
                                    // through MessageViewHolder.resolveUrl before being added.
                                    val urlStr = item.mediaUrl?.takeIf { it.isNotBlank() }
                                    urlStr?.let { url -> url.also { urls.add(MessageViewHolder.resolveUrl(it)) } }
                                }
                                "m.album" -> {
                                    // Album entries with a null mimeType are treated as non-video
                                    // and kept.
                                    item.images.orEmpty()
                                        .filter { media -> !(media.mimeType ?: "").startsWith("video/") }
                                        .forEach { media ->
                                            media.mediaUrl?.takeIf { url -> url.isNotBlank() }?.let {
                                                MessageViewHolder.resolveUrl(it).also { resolved -> urls.add(resolved) }
                                            }
                                        }
                                }
                            }
                        }
                        // distinct keeps the first occurrence, so an image that is posted twice
                        // appears once, at its earliest position.
                        urls.distinct()
                    }
                    val tappedUrl = third as String
                    // indexOf returns -1 when the tapped URL is not in the gallery, which coerces
                    // to 0; with gallery [u1, u2], tapping u2 starts at 1, and tapping u3 starts
                    // at 0.
                    val startIndex = mediaUrls.indexOf(tappedUrl).coerceAtLeast(0)
                    val itemView = (second as MessageViewHolder).itemView
                    // If no image was collected, the preview shows only the tapped URL, and
                    // startIndex is then 0.
                    itemView.context.startActivity(
                        ImagePreviewIntents.createIntent(
                            itemView.context,
                            if (mediaUrls.isEmpty()) listOf(tappedUrl) else mediaUrls,
                            startIndex
                        )
                    )
                }
            }
            else -> {
                val item = first as AttachmentItem
                if (item.isActionItem) {
                    val handler = second as ClickActionHandler
                    // Action items, such as a camera tile, delegate the tap with the original view
                    // and skip selection.
                    handler.onClick(v)
                } else {
                    val attachments = third as AttachmentList
                    // An already-selected item bypasses the cap check and is not added twice,
                    // going straight to onItemClick.
                    if (!attachments.selected.contains(item.uri)) {
                        // With maxCount 9 and 9 selected, a tenth new item shows the toast and
                        // returns before onItemClick runs.
                        if (attachments.selected.size >= attachments.maxCount) {
                            Toast.makeText(
                                (fourth as MediaPickerHolder).itemView.context,
                                "最多只能选择 ${attachments.maxCount} 个媒体",
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        attachments.selected.add(item.uri)
                        attachments.refresh()
                        // The view is refreshed before listeners get the new selection count.
                        attachments.onSelectionChanged.invoke(attachments.selected.size)
                    }
                    // The item is reissued with its resolved URI when resolvedUris has one;
                    // otherwise it keeps its own URI.
                    val updated = AttachmentItem.withUri(item, attachments.resolvedUris[item.uri] ?: item.uri)
                    attachments.onItemClick.invoke(updated)
                }
            }
        }
    }
}
