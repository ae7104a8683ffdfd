/*
 * Runs one chat screen action per call, picked by the integer kind fixed at construction. invoke
 * casts the bound receiver inherited from FunctionReferenceImpl to ChatActivity,
 * UserSearchActivity or MessageAdapter, and casts the argument to the type that kind expects,
 * before running that kind's branch. Most branches start an activity, show a dialog, write the
 * clipboard or launch a coroutine and return Unit. Kind 12 returns a Boolean, kind 15 returns the
 * result of MessageAdapter.formatBody, and any kind without a branch returns Unit. A reference
 * built with the wrong receiver or argument for its kind fails with ClassCastException at the
 * first cast.
 */
package app.chat

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.DefaultCallbacks

import app.chat.ui.DeleteMessageListener
import app.chat.ui.DialogShowListener
import app.chat.ui.SendAlbumAction
import app.chat.ui.SendFileAction
import app.chat.ui.SendTextAction
import app.chat.ui2.MessageAdapter
import app.model.ChatMessage
import app.model.GroupSearchResult
import app.model.UserCard
import app.api.JsonCodec

import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.UserSearchActivity

import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder

import io.sentry.Breadcrumb
import io.sentry.Sentry

import kotlinx.coroutines.launch

import task.ActivityRunnable

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference whose behaviour is selected by [kind].
 */
class ChatMessageActions(
    arity: Int,
    target: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField val kind: Int
) : FunctionReferenceImpl(arity, target, owner, name, signature, flags), (Any?) -> Any? {

    /**
     * Branches share no state, so each call depends only on kind, the constructor's target (seen
     * here as receiver) and arg.
     */
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            1 -> {
                val message = arg as ChatMessage
                ChatActivity.startReply(receiver as ChatActivity, message)
                return Unit
            }
            // Kind 2 takes a String rather than a ChatMessage and passes it straight to
            // jumpToEvent.
            2 -> {
                val text = arg as String
                (receiver as ChatActivity).jumpToEvent(text)
                return Unit
            }
            3 -> {
                // Retries sending a failed message.
                val message = arg as ChatMessage
                val activity = receiver as ChatActivity
                if (message.msgtype == "m.album") {
                    // Images whose mediaUrl is null are dropped before the scheme check.
                    val uris = (message.images ?: emptyList()).mapNotNull { item ->
                        item.mediaUrl?.let { Uri.parse(it) }
                    }
                    // Only content and file URIs count, and an album needs at least two. For
                    // example, three images of which two are content URIs resend those two, while
                    // one local image shows a toast and leaves the failed entry in the adapter.
                    val localUris = uris.filter { uri -> uri.scheme in listOf("content", "file") }
                    if (localUris.size < 2) {
                        Toast.makeText(
                            activity,
                            "\u672c\u5730\u76f8\u518c\u6587\u4ef6\u5df2\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u91cd\u8bd5",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The failed entry is removed by eventId only on the resend paths, before
                        // the coroutine starts; both toast paths keep it.
                        activity.adapter.removeMessage(message.eventId)
                        val replyToEventId = message.replyToEventId
                        // The preview is a copy of the failed message re-keyed to the replied-to
                        // event. Its sender falls back to the message's own sender when
                        // replyToSender is null, its album and media fields are cleared and its
                        // msgtype is forced to m.text.
                        val replyPreview = if (replyToEventId != null) {
                            message.copy(
                                eventId = replyToEventId,
                                sender = message.replyToSender ?: message.sender,
                                body = message.replyToBody,
                                msgtype = "m.text",
                                images = null,
                                mediaUrl = null
                            )
                        } else {
                            null
                        }
                        // SendAlbumAction receives only the filtered local URIs, not the full
                        // image list.
                        activity.lifecycleScope.launch(block = SendAlbumAction(localUris, activity, message, replyPreview, null))
                    }
                } else {
                    val mediaUrl = message.mediaUrl
                    // Non-text messages with a non-blank mediaUrl resend as files. Text messages,
                    // and media messages whose url is null or blank, fall through to the text
                    // resend in the last else.
                    if (message.msgtype != "m.text" && mediaUrl != null && !mediaUrl.isBlank()) {
                        val uri = message.mediaUrl?.let { Uri.parse(it) }
                        if (uri != null) {
                            // Unlike the album path, android.resource URIs are also accepted here;
                            // any other scheme shows a toast and the failed entry stays.
                            if (uri.scheme !in listOf("content", "file", "android.resource")) {
                                Toast.makeText(
                                    activity,
                                    "\u672c\u5730\u6587\u4ef6\u5df2\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u91cd\u8bd5",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                activity.adapter.removeMessage(message.eventId)
                                val replyToEventId = message.replyToEventId
                                // Unlike the album preview, this copy keeps the failed message's
                                // msgtype and images and clears only mediaUrl.
                                val replyPreview = if (replyToEventId != null) {
                                    message.copy(
                                        eventId = replyToEventId,
                                        sender = message.replyToSender ?: message.sender,
                                        body = message.replyToBody,
                                        mediaUrl = null
                                    )
                                } else {
                                    null
                                }
                                activity.lifecycleScope.launch(block = SendFileAction(activity, uri, message, replyPreview, null))
                            }
                        }
                    } else {
                        // No URI is read on this path, so the entry is always removed and resent
                        // as text.
                        activity.adapter.removeMessage(message.eventId)
                        val replyToEventId = message.replyToEventId
                        val replyPreview = if (replyToEventId != null) {
                            message.copy(
                                eventId = replyToEventId,
                                sender = message.replyToSender ?: message.sender,
                                body = message.replyToBody,
                                mediaUrl = null
                            )
                        } else {
                            null
                        }
                        activity.lifecycleScope.launch(block = SendTextAction(activity, message, replyPreview, null))
                    }
                }
                return Unit
            }
            4 -> {
                // Copies a textual representation of the message.
                val message = arg as ChatMessage
                val activity = receiver as ChatActivity
                val manager = activity.getSystemService("clipboard") as ClipboardManager
                // A null body is treated as empty, so each media type with a blank body copies its
                // bracketed placeholder label instead.
                val body = message.body ?: ""
                // m.text and m.notice copy the body even when blank. m.album also treats one fixed
                // literal body as blank. m.contact ignores body and labels by contactDisplayName,
                // then contactUsername, then a fixed default. m.red_packet always copies a fixed
                // label.
                val text: String = when (message.msgtype) {
                    "m.file" -> if (body.isBlank()) "[\u6587\u4ef6]" else body
                    "m.text" -> body
                    "m.album" -> body.takeIf { !it.isBlank() && it != "\u76f8\u518c" } ?: "[\u76f8\u518c]"
                    "m.audio" -> if (body.isBlank()) "[\u8bed\u97f3]" else body
                    "m.image", "m.gif" -> if (body.isBlank()) "[\u56fe\u7247]" else body
                    "m.video" -> if (body.isBlank()) "[\u89c6\u9891]" else body
                    "m.contact" -> {
                        val contactName = message.contactDisplayName
                            ?: message.contactUsername
                            ?: "\u8054\u7cfb\u4eba"
                        "[\u540d\u7247] " + contactName
                    }
                    "m.red_packet" -> "[\u7ea2\u5305]"
                    "m.notice" -> body
                    else -> if (body.isBlank()) "[\u6d88\u606f]" else body
                }
                // Only the derived plain text goes to the clipboard, under the label "message";
                // media URLs are not copied.
                manager.setPrimaryClip(ClipData.newPlainText("message", text))
                Toast.makeText(activity, "\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show()
                return Unit
            }
            5 -> {
                val message = arg as ChatMessage
                val activity = receiver as ChatActivity
                val currentRoomId = activity.currentRoomId
                // ForwardPickerActivity receives the whole message serialized by JsonCodec.gson,
                // plus the current room id as a separate extra.
                val intent = Intent(activity, ForwardPickerActivity::class.java)
                    .putExtra("current_room_id", currentRoomId)
                    .putExtra("message_json", JsonCodec.gson.toJson(message))
                activity.startActivity(intent)
                return Unit
            }
            6 -> {
                val message = arg as ChatMessage
                val activity = receiver as ChatActivity
                // Nothing happens until the positive button is pressed, because the negative
                // button has no listener. DeleteMessageListener gets the activity, the message and
                // mode 0 here, versus 1 in kind 7.
                AlertDialogBuilder(activity).setTitle("\u64a4\u56de\u6d88\u606f")
                    .setMessage("\u64a4\u56de\u540e\uff0c\u6240\u6709\u6210\u5458\u90fd\u5c06\u5220\u9664\u8fd9\u6761\u6d88\u606f\u3002")
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u64a4\u56de", DeleteMessageListener(activity, message, 0))
                    .show()
                return Unit
            }
            7 -> {
                val message = arg as ChatMessage
                val activity = receiver as ChatActivity
                // Same dialog shape as kind 6 with different texts; passing 1 is what lets
                // DeleteMessageListener tell this case apart.
                AlertDialogBuilder(activity).setTitle("\u5220\u9664\u6d88\u606f")
                    .setMessage("\u4ec5\u4ece\u6b64\u79fb\u52a8\u7aef\u5220\u9664\uff0c\u5176\u4ed6\u8bbe\u5907\u4ecd\u4f1a\u4fdd\u7559\u8be5\u6d88\u606f\u3002")
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u5220\u9664", DeleteMessageListener(activity, message, 1))
                    .show()
                return Unit
            }
            8 -> {
                // Opens the profile of a shared contact card.
                val message = arg as ChatMessage
                val activity = receiver as ChatActivity
                val contactUsername = message.contactUsername
                // Without a contactUsername nothing opens. The numeric id falls back to 0, so "42"
                // gives 42L and "abc" gives 0L, while the raw contactUserId string still fills the
                // second UserCard field.
                if (contactUsername != null) {
                    val userId = message.contactUserId?.toLongOrNull() ?: 0L
                    // The matrix id slot is an empty string, and the trailing null, false, false
                    // and 248 are passed to userDetailIntent as they stand.
                    activity.startActivity(
                        DefaultCallbacks.userDetailIntent(
                            activity,
                            UserCard(
                                userId,
                                message.contactUserId,
                                contactUsername,
                                "",
                                message.contactDisplayName,
                                message.contactAvatarUrl,
                                message.contactPrivileged
                            ),
                            null,
                            false,
                            false,
                            248
                        )
                    )
                }
                return Unit
            }
            9 -> {
                val message = arg as ChatMessage
                val activity = receiver as ChatActivity
                // The breadcrumb is recorded on every call before the packet id check, so taps on
                // packets without an id are logged too.
                val breadcrumb = Breadcrumb()
                breadcrumb.category = "app.operation"
                breadcrumb.message = "red_packet.open"
                Sentry.addBreadcrumb(breadcrumb)
                // A blank packet id is treated like a missing one: no flag is set and no activity
                // starts.
                val packetId = message.redPacketId?.takeIf { !it.isBlank() }
                if (packetId != null) {
                    // openingRedPacket is set on the activity just before RedPacketActivity
                    // starts, and only when it actually starts.
                    activity.openingRedPacket = true
                    val intent = Intent(activity, RedPacketActivity::class.java).putExtra("packet_id", packetId)
                    activity.startActivity(intent)
                }
                return Unit
            }
            10 -> {
                // Opens the profile of the message sender.
                val message = arg as ChatMessage
                val activity = receiver as ChatActivity
                // setOfNotNull drops null sender fields. A candidate matches when any of its four
                // identifiers equals any key, and the first match in roomProfile order wins. A
                // null displayName or mentionToken is skipped explicitly, so it cannot match.
                val senderKeys: Set<String?> = setOfNotNull(message.sender, message.senderUserId, message.senderName)
                val member = activity.roomProfile?.members?.firstOrNull { candidate ->
                    senderKeys.contains(candidate.matrixUserId) ||
                        senderKeys.contains(candidate.username) ||
                        (candidate.displayName != null && senderKeys.contains(candidate.displayName)) ||
                        (candidate.mentionToken != null && senderKeys.contains(candidate.mentionToken))
                }
                val sender = message.sender.trim()
                // The fallback strips a leading @ and everything from the first colon, so
                // "@alice:server" gives "alice"; a blank result falls back to the trimmed
                // senderName or an empty string.
                var fallbackName = sender.removePrefix("@").substringBefore(':')
                if (fallbackName.isBlank()) {
                    fallbackName = message.senderName?.trim() ?: ""
                }
                // Each field prefers the matched member and otherwise uses message data; userId
                // ends at 0 when neither source yields a number.
                val userId = member?.userId ?: message.senderUserId?.toLongOrNull() ?: 0L
                val mentionToken = member?.mentionToken ?: message.senderUserId
                val username = member?.username ?: fallbackName
                // Without a member, matrixUserId is the trimmed sender only when it starts with @,
                // otherwise empty.
                val matrixUserId = member?.matrixUserId ?: if (sender.startsWith("@")) sender else ""
                val displayName = member?.displayName ?: message.senderName
                val avatarUrl = member?.avatarUrl ?: message.senderAvatarUrl
                // privileged is false whenever no member matched.
                val privileged = member != null && member.privileged
                val profile = UserCard(userId, mentionToken, username, matrixUserId, displayName, avatarUrl, privileged)
                // The untrimmed sender and the raw senderUserId are passed alongside the built
                // card.
                activity.showUserProfile(profile, message.sender, message.senderUserId)
                return Unit
            }
            11 -> {
                // Opens the profile of a mentioned member.
                val mention = arg as String
                val activity = receiver as ChatActivity
                // Matching here is exact equality of the mention string against each identifier,
                // first match wins; with no match the call does nothing.
                val member = activity.roomProfile?.members?.firstOrNull { candidate ->
                    candidate.matrixUserId == mention ||
                        candidate.username == mention ||
                        candidate.displayName == mention ||
                        candidate.mentionToken == mention
                }
                if (member != null) {
                    val profile = UserCard(
                        member.userId ?: 0L,
                        member.mentionToken,
                        member.username,
                        member.matrixUserId,
                        member.displayName,
                        member.avatarUrl,
                        member.privileged
                    )
                    // The card stores 0 for a missing userId, but the separate id argument is null
                    // in that case rather than "0".
                    activity.showUserProfile(profile, member.matrixUserId, member.userId?.toString())
                }
                return Unit
            }
            12 -> {
                val message = arg as ChatMessage
                val events = (receiver as ChatActivity).pins
                // True when any pin shares the message's eventId; an empty pins list gives false.
                return events.any { it.eventId == message.eventId }
            }
            13 -> {
                // Binds the camera preview while the attachment sheet is shown.
                val previewView = arg as PreviewView
                val activity = receiver as ChatActivity
                val sheet: View = activity.attachmentSheet
                // The preview is bound only while the sheet is visible and the camera permission
                // is granted.
                if (sheet.visibility == View.VISIBLE &&
                    ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
                ) {
                    // The provider arrives as a future. ActivityRunnable runs on the main executor
                    // once the future completes and receives the future, previewView and the fixed
                    // value 25.
                    val future = ProcessCameraProvider.getInstance(activity)
                    future.addListener(
                        ActivityRunnable(activity, future, previewView, 25),
                        ContextCompat.getMainExecutor(activity)
                    )
                }
                return Unit
            }
            14 -> {
                // Asks for a join request message before applying to a group.
                val group = arg as GroupSearchResult
                val activity = receiver as UserSearchActivity
                // Groups already joined, or with a pending request, get no dialog at all.
                if (!group.joined && !group.pending) {
                    val input: TextView = EditText(activity)
                    input.hint = "\u5165\u7fa4\u7533\u8bf7\uff08\u53ef\u7559\u7a7a\uff0c\u6700\u591a 200 \u5b57\uff09"
                    // LengthFilter rejects typing past 200 characters, so the entered request text
                    // never exceeds that length.
                    input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(200))
                    val dialog: Dialog = AlertDialog.Builder(activity)
                        .setTitle("\u7533\u8bf7\u52a0\u5165 " + group.title)
                        .setMessage("\u7fa4 ID\uff1a" + group.groupId + "\n" + group.description)
                        .setView(input).setNegativeButton("\u53d6\u6d88", null)
                        .setPositiveButton("\u63d0\u4ea4", null).create()
                    // The positive button is created without a listener; submit handling is wired
                    // by DialogShowListener with the input view and mode 1, which is why the
                    // listener must be set before show().
                    dialog.setOnShowListener(DialogShowListener(dialog, activity, group, input, 1))
                    dialog.show()
                }
                return Unit
            }
            15 -> {
                val text = arg as String
                // The cast only checks the receiver's type; formatBody is called on MessageAdapter
                // itself, not on this instance.
                receiver as MessageAdapter
                // Like kind 12, this kind returns a value instead of Unit.
                return MessageAdapter.formatBody(text)
            }
            else -> {
                // Unknown kinds, including 0 and negatives, do nothing and return Unit.
                return Unit
            }
        }
    }
}
