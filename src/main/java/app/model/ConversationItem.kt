package app.model

/**
 * Equality and copy() cover every field, so items differing only in unreadCount or pinned compare
 * unequal.
 */
data class ConversationItem(
    val id: String,
    val name: String,
    val preview: String,
    val time: String,
    val unreadCount: Int,
    val firstUnreadEventId: String? = null,  // event id of first unread message
    val avatarColor: Int,
    val avatarUrl: String? = null,
    val isGroup: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val accountCancelled: Boolean = false,
    val lastMessageTs: Long = 0L,
    val lastEventId: String? = null  // last event id of this room
)
