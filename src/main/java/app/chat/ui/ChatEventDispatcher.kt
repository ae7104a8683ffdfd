/*
 * Routes callbacks from several screens through one function object, whose constructor index picks
 * the branch and whose target is cast to the screen or value that branch needs. Most branches
 * receive an event type string and a JSON body, parse it with the shared Gson codec, update
 * repository caches on the calling thread, and then post the visible change through runOnUiThread.
 * The chat branch filters by the open room; the conversation list branch accepts every room. Other
 * branches forward a selection toggle, a media click or a user search result. A wrong target or
 * argument type throws ClassCastException before any try block is entered.
 */
package app.chat.ui

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.DefaultCallbacks
import app.api.JsonCodec
import app.model.MessageEvent
import app.model.PinsEventPayload
import app.model.ReceiptEventPayload
import app.model.RoomEventPayload
import app.model.RoomMediaItem
import app.model.UserCard
import app.notify.EventBus
import app.preview.ImagePreviewIntents
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.MainActivity
import com.cysara.changliao.RoomMediaActivity
import com.cysara.changliao.UserSearchActivity
import task.ActivityRunnable
import task.EventRunnable
import task.FragmentRunnable
import io.sentry.android.replay.SharedRunnable
import app.chat.ui2.ConversationListFragment
import app.chat.ui2.ContactFragment
import app.chat.ui2.MeFragment
import kotlinx.coroutines.launch

// The case index selects which screen's handler this instance runs.
class ChatEventDispatcher(
    val caseIndex: Int,
    val target: Any?,
) : (Any?, Any?) -> Unit {

    /**
     * The two arguments mean different things per case: (type, json) for the event cases, (roomId,
     * checked) for case 1, (item, linkView) for case 4, (user, keyword) for case 5 and (key,
     * other) for case 6.
     */
    override fun invoke(a1: Any?, a2: Any?) {
        when (caseIndex) {
            0 -> {
                // These casts sit outside the try below, so a mismatched argument or target throws
                // to the caller rather than being swallowed.
                val type = a1 as String
                val json = a2 as String
                val activity = target as ChatActivity

                // Any Exception from parsing or from the repository calls ends handling of this
                // event silently, with no UI update posted.
                try {
                    // Each matched type returns from invoke on its own. Any other type except
                    // "message" returns at the last condition, so only "message" reaches the
                    // parsing code after this block.
                    when {
                        type == "room_deleted" -> {
                            val payload = JsonCodec.gson.fromJson(json, RoomEventPayload::class.java)
                            // Events for rooms other than the one open in this activity are
                            // ignored; most branches below apply the same check.
                            if (payload.roomId != activity.roomId) return@invoke Unit
                            // The store is cleared synchronously before the UI task is posted, so
                            // that task sees the emptied room.
                            activity.repository.roomStore.clearRoom(activity.roomId)
                            // room_deleted and history_cleared make the same store change and
                            // differ only in the action code passed to ChatActionTask (5 versus
                            // 6).
                            activity.runOnUiThread(ChatActionTask(activity, 5))
                            return@invoke Unit
                        }
                        type == "history_cleared" -> {
                            val payload = JsonCodec.gson.fromJson(json, RoomEventPayload::class.java)
                            if (payload.roomId != activity.roomId) return@invoke Unit
                            activity.repository.roomStore.clearRoom(activity.roomId)
                            activity.runOnUiThread(ChatActionTask(activity, 6))
                            return@invoke Unit
                        }
                        type == "message_deleted" -> {
                            val payload = JsonCodec.gson.fromJson(json, RoomEventPayload::class.java)
                            if (payload.roomId != activity.roomId) return@invoke Unit
                            // Only the single event named by the payload's eventId is removed; the
                            // rest of the room stays cached.
                            activity.repository.roomStore.removeEvent(activity.roomId, payload.eventId)
                            activity.runOnUiThread(ActivityRunnable(14, activity, payload))
                            return@invoke Unit
                        }
                        type == "receipt" -> {
                            val payload = JsonCodec.gson.fromJson(json, ReceiptEventPayload::class.java)
                            if (payload.roomId != activity.roomId) return@invoke Unit
                            // A receipt from the signed-in user is skipped. Only another reader's
                            // receipt posts the UI task and marks the room read up to that event.
                            if (payload.reader != activity.repository.sessionStore.currentUserId()) {
                                activity.runOnUiThread(ActivityRunnable(15, activity, payload))
                                activity.repository.roomStore.markReadUpTo(activity.roomId, payload.eventId)
                            }
                            return@invoke Unit
                        }
                        type == "message_updated" -> {
                            val payload = JsonCodec.gson.fromJson(json, MessageEvent::class.java)
                            if (payload.roomId != activity.roomId) return@invoke Unit
                            // The updated message is cached before the UI task runs; mode 0 here,
                            // against mode 1 for a new message below, lets MessageUpdateTask tell
                            // the two cases apart.
                            activity.repository.cacheMessage(activity.roomId, payload.message)
                            activity.runOnUiThread(MessageUpdateTask(activity, payload, 0))
                            return@invoke Unit
                        }
                        type == "message_pins" -> {
                            val payload = JsonCodec.gson.fromJson(json, PinsEventPayload::class.java)
                            if (payload.roomId != activity.roomId) return@invoke Unit
                            // Pin changes touch no local store; the payload goes straight to the
                            // UI task.
                            activity.runOnUiThread(ActivityRunnable(16, activity, payload))
                            return@invoke Unit
                        }
                        // No room check here, so a conversation update for any room triggers both
                        // the UI action and a refresh.
                        type == "conversation_updated" -> {
                            activity.runOnUiThread(ChatActionTask(activity, 7))
                            // The refresh coroutine runs in the activity's lifecycleScope, so it
                            // is cancelled when the activity is destroyed.
                            activity.lifecycleScope.launch(block = ConversationRefreshCoroutine(activity, null))
                            return@invoke Unit
                        }
                        // Like friend_updated below, this reacts regardless of which room the
                        // event concerns.
                        type == "messages_synced" -> {
                            activity.runOnUiThread(ChatActionTask(activity, 8))
                            return@invoke Unit
                        }
                        type == "friend_updated" -> {
                            activity.runOnUiThread(ChatActionTask(activity, 9))
                            return@invoke Unit
                        }
                        type != "message" -> return@invoke Unit
                    }

                    val payload = JsonCodec.gson.fromJson(json, MessageEvent::class.java)
                    if (payload.roomId != activity.roomId) return@invoke Unit
                    // A message already removed locally is not cached or shown again, even if a
                    // late "message" event for it arrives.
                    if (activity.repository.isEventRemoved(activity.roomId, payload.message.eventId)) {
                        return@invoke Unit
                    }
                    activity.repository.cacheMessage(activity.roomId, payload.message)
                    // Mode 1 marks this as a newly arrived message.
                    activity.runOnUiThread(MessageUpdateTask(activity, payload, 1))
                } catch (_: Exception) {
                }
                Unit
            }
            1 -> {
                val roomId = a1 as String
                val checked = a2 as Boolean
                val activity = target as ForwardPickerActivity

                // The checkbox state decides add or remove, so repeated callbacks with the same
                // state keep the selection consistent.
                if (checked) {
                    activity.selectedItems.add(roomId)
                } else {
                    activity.selectedItems.remove(roomId)
                }
                // Called after every toggle so the confirm button follows the current selection.
                activity.updateConfirmButton()
                Unit
            }
            2 -> {
                val type = a1 as String
                val json = a2 as String
                val activity = target as IncomingCallActivity

                // The raw type and JSON pass unparsed to the runnable with code 26. This call
                // passes the activity first, while case 3 passes the type first, so each must
                // match the constructor it relies on.
                activity.runOnUiThread(
                    EventRunnable(
                        activity,
                        type,
                        json,
                        26,
                    ),
                )
                Unit
            }
            3 -> {
                val type = a1 as String
                val json = a2 as String
                val activity = target as MainActivity

                // Same forwarding as case 2, with code 27 and arguments in (type, activity, json)
                // order.
                activity.runOnUiThread(
                    EventRunnable(
                        type,
                        activity,
                        json,
                        27,
                    ),
                )
                Unit
            }
            4 -> {
                val item = a1 as RoomMediaItem
                val linkView = a2 as TextView
                val activity = target as RoomMediaActivity

                // The tapped item and its link view go straight to the activity's own click
                // handling.
                activity.onMediaClicked(item, linkView)
                Unit
            }
            5 -> {
                val user = a1 as UserCard
                val keyword = a2 as String
                val activity = target as UserSearchActivity

                // Builds a detail intent from the chosen user and the search keyword, with two
                // false flags and the value 228, and opens it.
                activity.startActivity(
                    DefaultCallbacks.userDetailIntent(activity, user, keyword, false, false, 228),
                )
                Unit
            }
            6 -> {
                val key = a1 as String
                // other may be null, but target must be a non-null MessageEvent or the cast
                // throws.
                val other = a2 as MessageEvent?
                val event = target as MessageEvent

                // Keeps whichever event has the newer timestamp; a missing timestamp counts as oldest.
                val otherTimestamp = other?.message?.timestamp ?: Long.MIN_VALUE
                // On equal timestamps the target event wins. With other null the comparison is always
                // true, so this branch never returns null. Example: 100 vs 100 keeps target, and
                // 90 vs 100 returns other.
                if ((event.message.timestamp ?: Long.MIN_VALUE) >= otherTimestamp) {
                    event
                } else {
                    other
                }
            }
            7 -> {
                val type = a1 as String
                val json = a2 as String
                val fragment = target as ContactFragment

                // The contacts screen refreshes on request, acceptance and friend updates; the
                // JSON body is never read. If the fragment is detached, activity is null and
                // nothing is posted.
                if (type == "friend_request" || type == "friend_accepted" || type == "friend_updated") {
                    fragment.activity?.runOnUiThread(FragmentRunnable(7, fragment))
                }
                Unit
            }
            8 -> {
                val type = a1 as String
                val json = a2 as String
                val listener = target as MeFragment

                // Unlike the contacts case, friend_updated is not handled here, only request and
                // acceptance.
                if (type == "friend_request" || type == "friend_accepted") {
                    listener.activity?.runOnUiThread(FragmentRunnable(8, listener))
                }
                Unit
            }
            else -> {
                // Any case index not matched above, including negative ones, lands in this
                // conversation list branch.
                val type = a1 as String
                val json = a2 as String
                val fragment = target as ConversationListFragment

                when (type) {
                    "message", "message_updated" -> {
                        // Here parse failures are caught per type as Throwable and yield null,
                        // which drops the event without touching the store.
                        val payload = try {
                            JsonCodec.gson.fromJson(json, MessageEvent::class.java)
                        } catch (_: Throwable) {
                            null
                        }

                        // No room filter: the list caches messages for every room, not only the
                        // open one.
                        if (payload != null) {
                            // The room open on screen is read; any other keeps the unread count
                            // the row shows.
                            if (ImagePreviewIntents.currentRoomId == payload.roomId) fragment.repository.roomStore.markRoomRead(payload.roomId)
                            // The message is cached even when the fragment is detached; only the
                            // UI post depends on the activity.
                            fragment.repository.cacheMessage(payload.roomId, payload.message)
                            // Argument order here is (fragment, payload, type, 8), while the room
                            // removal case below uses (fragment, type, payload, 9).
                            fragment.activity?.runOnUiThread(
                                SharedRunnable(fragment, payload, type, 8),
                            )
                        }
                    }
                    "conversation_updated", "message_deleted" -> {
                        // Both of these types, like friend_updated below, run the same fragment
                        // task, code 9.
                        fragment.activity?.runOnUiThread(FragmentRunnable(9, fragment))
                    }
                    "friend_updated" -> {
                        fragment.activity?.runOnUiThread(FragmentRunnable(9, fragment))
                    }
                    "room_deleted", "history_cleared" -> {
                        val payload = try {
                            JsonCodec.gson.fromJson(json, RoomEventPayload::class.java)
                        } catch (_: Throwable) {
                            null
                        }

                        if (payload != null) {
                            // The room is cleared from the store and its entry removed from
                            // EventBus.latestByRoom, so neither keeps data for the removed or
                            // emptied room.
                            fragment.repository.roomStore.clearRoom(payload.roomId)
                            EventBus.latestByRoom.remove(payload.roomId)
                            // The UI task is posted only after both the store and the shared map
                            // have been cleared.
                            fragment.activity?.runOnUiThread(SharedRunnable(fragment, type, payload, 9))
                        }
                    }
                }
                Unit
            }
        }
    }
}
