/*
 * Routes taps from several screens through one View.OnClickListener: the constructors store three
 * untyped values and an integer, and onClick casts payload, target and source to whatever the
 * chosen branch expects. A wrong pairing therefore fails with ClassCastException when the view is
 * clicked, not when the listener is built. The branches open room media, pick or delete a shipping
 * address, toggle password visibility, choose a referrer, play or stop a voice message, open the
 * points mall, and toggle a media attachment.
 */
package app.chat.ui

import android.content.Context
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.chat.ui2.AttachmentItem
import app.chat.ui2.AttachmentList
import app.chat.ui2.MeFragment
import app.chat.ui2.MediaPickerHolder
import app.chat.ui2.MessageViewHolder
import app.model.ChatMessage
import app.model.UserProfile
import app.model.UserCard
import app.address.AddressAdapter
import app.util.ActionCallback
import app.util.FileCacheUtils
import com.google.android.material.textfield.TextInputEditText
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.PointsAddressEditActivity
import com.cysara.changliao.PointsMallActivity
import com.cysara.changliao.RoomMediaActivity
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// One listener class shared by several click actions; `kind` selects the action.
class ClickActionHandler(
    private val payload: Any,
    private val target: Any,
    private val source: Any,
    private val kind: Int,
) : View.OnClickListener {

    /**
     * Takes kind first and reorders its arguments into the primary constructor, so payload here is
     * always a String.
     */
    constructor(kind: Int, target: Any, source: Any, payload: String) : this(payload, target, source, kind)

    /**
     * Fixes kind to 0, the room-media branch, so source must be the group panel and target the
     * title string.
     */
    constructor(payload: String, source: GroupMembersPanel, target: String) : this(payload, target, source, 0)

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val type = payload as String
                // An empty media type makes the tap do nothing.
                if (type.isNotEmpty()) {
                    val group = source as GroupMembersPanel
                    val context = group.context
                    val intent = Intent(context, RoomMediaActivity::class.java)
                        .putExtra("room_id", group.roomId)
                        .putExtra("media_type", type)
                        .putExtra("title", target as String)
                        .putExtra("room_title", group.roomTitle)
                    context.startActivity(intent)
                }
            }
            1 -> {
                // getString throws JSONException if the address object has no id, so nothing is
                // saved and the screen stays open.
                val address = target as JSONObject
                val id = address.getString("id")
                val adapter = payload as AddressAdapter
                adapter.prefs.edit().putString("selected", id).apply()
                (source as PointsAddressActivity).finish()
            }
            // Only asks for confirmation; the deletion itself is left to AddressDialogListener
            // with kind 0, and the negative button just closes the dialog.
            2 -> {
                val id = payload as String
                val activity = target as PointsAddressEditActivity
                val adapter = source as AddressAdapter
                AlertDialog.Builder(activity)
                    .setTitle("删除该收货地址？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", AddressDialogListener(adapter, activity, id, 0))
                    .show()
            }
            3 -> {
                val input = payload as TextInputEditText
                // The cursor is read before the transformation method is swapped and raised to at
                // least 0, because selectionStart is -1 when there is no selection.
                val cursor = input.selectionStart.coerceAtLeast(0)
                val reveal = target as Ref.BooleanRef
                // reveal is a shared BooleanRef, so the flipped value is seen by every holder of
                // the same reference.
                reveal.element = !reveal.element
                input.transformationMethod = if (reveal.element) {
                    HideReturnsTransformationMethod.getInstance()
                } else {
                    PasswordTransformationMethod.getInstance()
                }
                val length = input.text?.length ?: 0
                // Restores the cursor but caps it at the text length; for example, cursor 8 with 5
                // characters puts it at 5.
                input.setSelection(cursor.coerceAtMost(length))
                (source as TextView).setText(if (reveal.element) "隐藏" else "显示")
            }
            4 -> {
                // The card gets id 0, a null second field and an empty fourth field; the rest
                // comes from the profile, and the payload string goes along with it.
                val profile = source as UserProfile
                (target as ReferrerSearchAdapter).onUserSelected(
                    UserCard(
                        0L,
                        null,
                        profile.username,
                        "",
                        profile.displayName,
                        profile.avatarUrl,
                    ),
                    payload as String,
                )
            }
            5 -> {
                val holder = target as MessageViewHolder
                // A tap while the player is still preparing is ignored.
                if (holder.preparing) return
                // A tap on a message that is playing acts as stop: the player is released, the
                // icon reset and the waveform progress set to 0.
                if (holder.mediaPlayer?.isPlaying == true) {
                    holder.releasePlayer()
                    holder.playIcon.text = "▶"
                    holder.waveformView.setProgress(0f)
                    return
                }
                // Any earlier player is released first; preparing is then set, so repeat taps
                // return early.
                holder.releasePlayer()
                holder.playIcon.text = "…"
                holder.preparing = true
                val message = source as ChatMessage
                holder.playingEventId = message.eventId
                val mxcUrl = payload as String
                // A cached copy of the mxc URL is played at once; otherwise the file is downloaded
                // and ActionCallback kind 6 receives the holder and message.
                val localFile = FileCacheUtils.getCachedFile(holder.itemView.context, mxcUrl)
                if (localFile != null) {
                    MessageViewHolder.playAudio(holder, message, localFile)
                } else {
                    FileCacheUtils.download(holder.itemView.context, mxcUrl, ActionCallback(6, holder, message))
                }
            }
            // Dismisses the dialog before launching the points mall through the fragment; source
            // supplies the Context for the Intent.
            6 -> {
                (payload as android.app.Dialog).dismiss()
                val intent = Intent(source as Context, PointsMallActivity::class.java)
                (target as MeFragment).launch(intent)
            }
            else -> {
                // Any kind above 6 toggles the item. Removal also drops its uri from resolvedUris.
                val attachments = payload as AttachmentList
                val item = target as AttachmentItem
                if (item.uri in attachments.selected) {
                    attachments.selected.remove(item.uri)
                    attachments.resolvedUris.remove(item.uri)
                } else {
                    // The cap is checked only when adding, so removal still works at the limit;
                    // for example, with maxCount 9 and 9 selected, the toast appears and the
                    // selection stays unchanged.
                    if (attachments.selected.size >= attachments.maxCount) {
                        Toast.makeText(
                            (source as MediaPickerHolder).root.context,
                            "最多只能选择 ${attachments.maxCount} 个媒体",
                            Toast.LENGTH_SHORT,
                        ).show()
                        return
                    }
                    attachments.selected.add(item.uri)
                }
                // After either change the list is redrawn and the listener gets the new selection
                // count.
                attachments.refresh()
                attachments.onSelectionChanged(attachments.selected.size)
            }
        }
    }
}
