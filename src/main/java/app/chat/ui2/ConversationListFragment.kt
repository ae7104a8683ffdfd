/*
 * Shows the user's chat rooms as a list. Rooms are loaded from ChatService into `conversations`,
 * turned into ConversationItem rows by `buildConversationList`, and handed to ConversationAdapter.
 * `archiveBackVisible` picks one of two views. The archive view has a back entry followed by the
 * archived rooms. The normal view has the rooms that are neither archived nor low priority, plus
 * one summary entry for all archived rooms. Flag changes from the long-press menu update
 * `conversations` and redraw at once, then are saved in a coroutine. `onViewCreated` must run
 * before anything else, because `repository` and `adapter` are lateinit and set there.
 */
package app.chat.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysara.changliao.MainActivity
import com.cysara.changliao.R
import app.data.ChatService
import app.data.SyncEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.ConversationItem
import app.model.RoomSummary
import app.notify.EventBus
import app.chat.ui.ActionClickListener
import app.chat.ui.ChatEventDispatcher
import app.chat.ui.ConversationAdapter
import app.ui.ActionCallback

class ConversationListFragment : Fragment() {

    lateinit var repository: ChatService
    lateinit var adapter: ConversationAdapter
    private var progressBar: ProgressBar? = null
    private var loading = false
    var archiveBackVisible = false
    private var archiveExpanded = false
    var conversations: List<RoomSummary> = emptyList()

    private fun buildConversationList() {
        // Archived rooms are needed in both views: they are the rows of the archive view and the
        // source of the summary entry in the normal view.
        val archivedRooms = conversations.filter { it.archived }
        if (archiveBackVisible) {
            // The Long.MAX_VALUE lastMessageTs and pinned mark this entry to stay above every real
            // room.
            val backItem = ConversationItem(
                id = "__archive_back__",
                name = "返回全部消息",
                preview = "",
                time = "",
                unreadCount = 0,
                avatarColor = R.color.design_default_color_primary,
                isGroup = false,
                pinned = true,
                lastMessageTs = Long.MAX_VALUE
            )
            adapter.updateConversations(listOf(backItem) + archivedRooms.map { it.toListItem() })
        } else {
            // Low-priority rooms are dropped here, so a low-priority room that is not archived
            // appears in neither view.
            val normalRooms = conversations
                .filter { !it.archived && !repository.roomStore.isLowPriorityRoom(it.roomId) }
                .map { it.toListItem() }
                .toMutableList()
            // `maxByOrNull` is null when nothing is archived, so the summary entry exists only if
            // at least one room is archived. A missing timestamp counts as 0, so rooms with 100,
            // null and 250 pick the 250 one.
            archivedRooms.maxByOrNull { it.lastMessageTs ?: 0L }?.let { lastArchived ->
                val lastMessage = lastArchived.lastMessageBody ?: "${archivedRooms.size} 个已归档对话"
                val time = ConversationUtils.formatTime(lastArchived.lastMessageTs)
                // Unread counts add up, so rooms with 2 and 5 unread give 7. The entry shows as
                // muted only when every archived room is muted.
                val unread = archivedRooms.sumOf { it.unreadCount }
                val muted = archivedRooms.all { it.muted }
                normalRooms.add(
                    ConversationItem(
                        id = "__archived_messages__",
                        name = "已归档消息",
                        preview = lastMessage,
                        time = time,
                        unreadCount = unread,
                        avatarColor = R.color.design_default_color_primary,
                        isGroup = false,
                        muted = muted,
                        lastMessageTs = lastArchived.lastMessageTs ?: 0L
                    )
                )
            }
            adapter.updateConversations(normalRooms)
        }
        // The main screen's 消息 badge reads the counts and flags that the list was built from.
        (activity as? MainActivity)?.refreshUnreadBadge()
    }

    /**
     * Maps one RoomSummary to a row. The draft, the mention flag and the sender prefix all feed
     * the preview text.
     */
    private fun RoomSummary.toListItem(): ConversationItem {
        val currentUserId = repository.sessionStore.getUserId()
        // The sender's bare id is kept as a name fallback only when someone other than the current
        // user sent the last message.
        val senderName = ConversationUtils.stripSenderPrefix(lastMessageSender)
            ?.takeIf { it != currentUserId }
        // The name is chosen in this order: the cancelled-account label, then a title not starting
        // with "!", then a non-blank name, then the sender, and finally the room id. A null title
        // fails the `== false` check and falls through. For example, title "!x:host", a blank name
        // and sender "@bob:host" give "bob".
        val displayName = when {
            otherMemberCancelled -> "已销号"
            title?.startsWith("!") == false -> title
            !name.isNullOrBlank() -> name
            else -> senderName
        } ?: roomId

        // A non-blank draft replaces the whole preview, including the @-mention prefix.
        val draft = repository.roomStore.getDraft(roomId).trim()
        val isGroup = !direct

        // 群聊消息前加上发送人名称
        val messageContent = formatSenderName(
            lastMessageSender,
            lastMessageSenderName,
            lastMessageBody.orEmpty(),
            isGroup
        )

        return ConversationItem(
            id = roomId,
            name = displayName,
            preview = if (draft.isNotEmpty()) {
                "草稿：$draft"
            } else {
                (if (mentioned) "[群内有人@你] " else "") + messageContent
            },
            time = ConversationUtils.formatTime(lastMessageTs),
            unreadCount = unreadCount,
            firstUnreadEventId = firstUnreadEventId,
            avatarColor = ConversationUtils.avatarResId(displayName),
            avatarUrl = avatarUrl,
            isGroup = !direct,
            pinned = pinned,
            muted = muted,
            archived = archived,
            accountCancelled = otherMemberCancelled,
            lastMessageTs = lastMessageTs ?: 0L
        )
    }

    /**
     * Being an extension on the fragment lets this helper read and replace `conversations` and
     * call `buildConversationList`, while staying private to this class.
     */
    private companion object {
        fun ConversationListFragment.setRoomFlags(
            item: ConversationItem,
            pinned: Boolean? = null,
            muted: Boolean? = null,
            archived: Boolean? = null
        ) {
            // Only the room whose id matches changes, and a null argument keeps that flag as it
            // is. The list is rebuilt before the repository call, so the row updates without
            // waiting for the save.
            conversations = conversations.map { room ->
                if (room.roomId == item.id) {
                    room.copy(
                        pinned = pinned ?: room.pinned,
                        muted = muted ?: room.muted,
                        archived = archived ?: room.archived
                    )
                } else {
                    room
                }
            }
            buildConversationList()

            // The save runs in the view's lifecycle scope, so it is cancelled if the view is
            // destroyed first.
            viewLifecycleOwner.lifecycleScope.launch {
                repository.setRoomFlags(item.id, pinned, muted, archived)
            }
        }
    }

    fun formatSenderName(
        lastMessageSender: String?,
        lastMessageSenderName: String?,
        body: String,
        isGroup: Boolean
    ): String {
        // Direct chats and blank bodies are returned unchanged. Only group previews get a "name："
        // prefix.
        if (!isGroup || body.isBlank()) {
            return body
        }

        // In a group, the current user shows as "您". Otherwise the display name is used, then the
        // id with its prefix stripped, then "群成员". For example, "@alice:host" with no display name
        // and body "hi" gives "alice：hi".
        val senderName = when {
            repository.isCurrentUser(lastMessageSender) -> "您"
            !lastMessageSenderName.isNullOrBlank() -> lastMessageSenderName.trim()
            else -> ConversationUtils.stripSenderPrefix(lastMessageSender)
                ?.takeIf { it.isNotBlank() } ?: "群成员"
        }
        return "$senderName：$body"
    }
    /**
     * Live updates from the event stream: ChatEventDispatcher's conversation-list branch.
     */
    private val updateListener: (String, String) -> Unit = ChatEventDispatcher(9, this)::invoke

    override fun onStart() {
        super.onStart()
        // The same listener instance is added here and removed in onStop, so stream events are
        // handled only while the fragment is started. Each start also reloads from local data.
        EventBus.addListener(updateListener)
        loadConversations(true)
    }

    override fun onStop() {
        EventBus.removeListener(updateListener)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // ChatService is created per view, before any load, menu or event can use it.
        repository = ChatService(requireContext())
        progressBar = view.findViewById(R.id.progressBar)
        adapter = ConversationAdapter(
            onItemClick = ActionCallback(19, this),
            onItemLongClick = this::showConversationMenu
        )
        // Inside `apply`, a bare `adapter` would mean the RecyclerView's own adapter, so the
        // fragment's field is named with an explicit `this@`.
        view.findViewById<RecyclerView>(R.id.conversationRecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@ConversationListFragment.adapter
        }
        // `warmUp` is launched without being awaited, so the first load runs alongside it.
        viewLifecycleOwner.lifecycleScope.launch {
            repository.warmUp()
        }
        loadConversations(true)

        viewLifecycleOwner.lifecycleScope.launch {
            // Only error events are shown, as a short toast. Collection stops when the view's
            // lifecycle ends.
            repository.getSyncEvents().collect { event ->
                if (event is SyncEvent.Error) {
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        Toast.makeText(requireContext(), event.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * `preferLocal` is true on create and start, and false after stream events. A call made while
     * a load is running is dropped, not queued. Because onViewCreated and onStart both load, the
     * second call is often skipped.
     */
    fun loadConversations(preferLocal: Boolean) {
        if (loading) {
            return
        }
        loading = true
        viewLifecycleOwner.lifecycleScope.launch {
            conversations = repository.getConversations(
                preferLocal = preferLocal,
                rescheduleRoomSync = false
            )
            // Rebuilding the rows and clearing `loading` happen together on the main thread, so
            // the next load can begin only after this list is shown.
            launch(Dispatchers.Main) {
                buildConversationList()
                loading = false
            }
        }
    }

    /** Rebuilds the rows from [conversations] (archive view or normal view). */
    fun refreshList() {
        buildConversationList()
    }

    /** After a stream event: shows the local change at once, then reloads the list from the server. */
    fun refresh() {
        // `viewLifecycleOwner` cannot be used without a view, so events that arrive when there is
        // no view are ignored.
        if (view == null) return
        refreshList()
        loadConversations(false)
    }

    /**
     * Long-press menu of a room row: pin, mute and archive toggles (setRoomFlags) and clearing the
     * chat history after a confirmation. The two archive entries have no menu.
     */
    fun showConversationMenu(item: ConversationItem, anchor: View) {
        // These are the ids given to the synthetic back and summary entries in
        // `buildConversationList`.
        if (item.id == "__archive_back__" || item.id == "__archived_messages__") return
        val menu = PopupMenu(requireContext(), anchor)
        // Item ids 1 to 4 match the branches below. Each toggle label reflects the row's current
        // flag.
        menu.menu.add(0, 1, 0, if (item.pinned) "取消置顶" else "置顶")
        menu.menu.add(0, 2, 1, if (item.muted) "取消免打扰" else "免打扰")
        menu.menu.add(0, 3, 2, if (item.archived) "取消归档" else "归档")
        menu.menu.add(0, 4, 3, "清空聊天记录")
        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                1 -> setRoomFlags(item, pinned = !item.pinned)
                2 -> setRoomFlags(item, muted = !item.muted)
                // Every other id, which here is only 4 (clear history), opens a confirmation
                // dialog. The history is cleared only from its positive button.
                3 -> setRoomFlags(item, archived = !item.archived)
                else -> AlertDialog.Builder(requireContext())
                    .setTitle("清空聊天记录？")
                    .setMessage(item.name)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("清空", ActionClickListener(8, this, item))
                    .show()
            }
            // Returning true marks the click as handled.
            true
        }
        menu.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_ui2_conversation_list, container, false)
    }
}
