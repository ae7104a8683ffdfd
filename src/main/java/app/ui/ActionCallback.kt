/*
 * Dispatches on an integer kind to one of several UI actions, casting its single argument and its
 * captured target to the types that kind expects. Query kinds return a value: a selection test, a
 * lowercase membership test, an attachment lookup by URI, or a link span built from a regex match.
 * The other kinds start activities, show toasts, update screen fields or launch coroutines, and
 * return Unit. Kind and target are fixed at construction, so whoever builds the callback must pair
 * each kind with a target of the class its branch casts to.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.chat.ui.GroupMembersPanel
import app.chat.ui.InviteDialog
import app.chat.ui2.AttachmentList
import app.chat.ui2.ContactFragment
import app.chat.ui2.ConversationListFragment
import app.chat.ui2.LinkFragment
import app.model.ContactList
import app.model.ConversationItem
import app.model.FriendSummary
import app.model.LinkItem
import app.model.RoomMediaItem
import app.model.RoomProfile
import com.google.gson.JsonObject
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.MeetingActivity
import com.cysara.changliao.MeetingListActivity
import com.cysara.changliao.MyGroupsActivity
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import com.cysara.changliao.RoomMediaActivity
import com.cysara.changliao.WebViewActivity
import kotlin.text.MatchResult
import kotlinx.coroutines.launch

/**
 * 按 kind 分派的单参数回调，target 为回调所捕获的对象。
 */
@Suppress("UNCHECKED_CAST")
class ActionCallback(
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : (Any?) -> Any? {

    /**
     * Side-effect kinds return Unit, and query kinds return their result. Any kind without a branch
     * falls through to the conversation-click branch, so p1 and target must then be a
     * ConversationItem and a ConversationListFragment, or the casts throw.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            6 -> {
                val id = p1 as String
                val activity = target as ForwardPickerActivity
                // The Boolean result is returned boxed as Any?, so callers must cast it back.
                return activity.selectedItems.contains(id)
            }

            7 -> {
                val request = p1 as FriendSummary
                // Only the id is captured by the coroutine below, not the whole request object.
                val id = request.id
                val activity = target as FriendRequestsActivity
                // respondToRequest runs in the activity's lifecycle scope, so invoke returns Unit
                // before the response completes, and the work is cancelled if the activity is
                // destroyed.
                activity.lifecycleScope.launch {
                    activity.respondToRequest(id)
                }
                return Unit
            }

            8 -> {
                val panel = target as GroupMembersPanel
                panel.resetAndReload()
                // onChanged is called only after resetAndReload has returned, so listeners run
                // after the panel has been reset.
                panel.onChanged.invoke()
                return Unit
            }

            9 -> {
                val username = p1 as String
                val dialog = target as InviteDialog
                // The name is lowercased before lookup, so the check finds only lowercase entries;
                // for example, "Alice" is looked up as "alice".
                return dialog.existingMembers.contains(username.lowercase())
            }

            10 -> {
                val item = p1 as ContactList.ContactItem
                val activity = target as MeetingListActivity
                // With no meetings entry for this id, the click does nothing. An entry must carry
                // "ended" and, when not ended, "meetingId".
                val params: JsonObject? = activity.meetings[item.id]
                if (params != null) {
                    val ended = params.get("ended").asBoolean
                    if (ended) {
                        Toast.makeText(
                            activity,
                            "会议已结束",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The meetingId comes from the stored entry, and creationEntry is passed
                        // as false.
                        activity.startActivity(
                            Intent(activity, MeetingActivity::class.java)
                                .putExtra("roomId", item.id)
                                .putExtra("meetingId", params.get("meetingId").asString)
                                .putExtra("creationEntry", false)
                        )
                    }
                }
                return Unit
            }

            11 -> {
                val item = p1 as ContactList.ContactItem
                val activity = target as MyGroupsActivity
                // Opens the chat with an unread count of 0 and a null first-unread event id.
                activity.startActivity(
                    ChatActivity.createIntent(
                        activity,
                        item.id,
                        item.name,
                        0,
                        null
                    )
                )
                return Unit
            }

            12 -> {
                val updated = p1 as RoomProfile
                val activity = target as ProfileActivity
                // The field is set from the same profile that the summary text is formatted from,
                // so the two stay in step.
                activity.group = updated
                activity.profileStatus.text = ProfileActivity.formatMemberSummary(updated)
                Toast.makeText(activity, "成员已加入群聊", Toast.LENGTH_SHORT).show()
                return Unit
            }

            13 -> {
                val item = p1 as RoomMediaItem
                (target as RoomMediaActivity).onMediaClicked(item, null)
                return Unit
            }

            15 -> {
                val item = p1 as ContactList.ContactItem
                val fragment = target as ContactFragment
                if (item.accountCancelled) {
                    Toast.makeText(
                        fragment.requireContext(),
                        "该账号已销号，无法发起会话",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val id = item.id
                    val name = item.name
                    // A blank id does nothing at all, with no toast.
                    if (id.isNotBlank()) {
                        // The view lifecycle scope is cancelled when the fragment's view is
                        // destroyed, even if the fragment itself survives.
                        fragment.viewLifecycleOwner.lifecycleScope.launch {
                            fragment.openDirectChat(id, name)
                        }
                    }
                }
                return Unit
            }

            16 -> {
                val item = p1 as LinkItem
                val fragment = target as LinkFragment
                // Trimming makes a whitespace-only link count as empty, so it shows the failure
                // toast instead of opening.
                val link = item.link.trim()
                if (link.isEmpty()) {
                    Toast.makeText(fragment.requireContext(), R.string.announcement_open_failed, Toast.LENGTH_SHORT).show()
                    return Unit
                }
                try {
                    val intent = Intent(fragment.requireContext(), WebViewActivity::class.java)
                        .putExtra("title", item.name)
                        .putExtra("url", link)
                    fragment.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireContext(), R.string.announcement_open_failed, Toast.LENGTH_SHORT).show()
                }
                return Unit
            }

            17 -> {
                val uri = p1 as Uri
                // Returns the first attachment whose uri equals the argument, or null if none
                // does.
                return (target as AttachmentList).items.firstOrNull { it.uri == uri }
            }

            18 -> {
                val match = p1 as MatchResult
                // Trailing punctuation is stripped, so a sentence-ending period is left out of the
                // link; for example, "example.com." becomes "example.com".
                val value = match.value.trimEnd('.', ',', '!', '?', ';', ':')
                val start = match.range.first
                // The end is measured from the trimmed value, not from match.range, so stripped
                // characters fall outside the span; "example.com" starting at 10 gives an end of
                // 21.
                val end = value.length + start
                // Ranges are treated as half-open, so touching ranges don't overlap: against an
                // existing (5, 10), a new (10, 21) passes because 10 < 10 is false.
                val existing = target as List<Triple<Int, Int, *>>
                // 与已有区间重叠的匹配不再生成链接
                if (existing.any { start < it.second && end > it.first }) {
                    return null
                }
                return Triple(start, end, "https://$value")
            }

            else -> {
                val item = p1 as ConversationItem
                val fragment = target as ConversationListFragment
                // The two sentinel ids are checked before accountCancelled, so they toggle the
                // archive view whatever that flag holds.
                when (item.id) {
                    "__archived_messages__" -> {
                        // Entering the archive sets archiveBackVisible, and the back entry clears
                        // it; each then refreshes the list.
                        fragment.archiveBackVisible = true
                        fragment.refreshList()
                    }
                    "__archive_back__" -> {
                        fragment.archiveBackVisible = false
                        fragment.refreshList()
                    }
                    else -> if (item.accountCancelled) {
                        Toast.makeText(
                            fragment.requireContext(),
                            "该账号已销号，无法发送消息",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Unlike the group list branch, this passes the item's real unread count
                        // and first unread event id.
                        val intent = ChatActivity.createIntent(
                            fragment.requireContext(),
                            item.id,
                            item.name,
                            item.unreadCount,
                            item.firstUnreadEventId
                        )
                        fragment.startActivity(intent)
                    }
                }
                return Unit
            }
        }
    }

}
