/*
 * Describes one room with its peer, last-message preview, unread count and flags.
 */
package app.model

/**
 * Callers must pass roomId, name, title, direct, otherMemberId and the three lastMessage fields;
 * every other field has a default, such as zero unread and false flags.
 */
data class RoomSummary(
    val roomId: String,
    val name: String?,
    val title: String?,
    val direct: Boolean,
    val avatarUrl: String? = null,
    val otherMemberId: String?,
    val otherMemberUserId: Long? = null,
    val otherMemberCancelled: Boolean = false,
    val lastMessageBody: String?,
    val lastMessageSender: String?,
    val lastMessageSenderName: String? = null,
    val lastMessageTs: Long?,
    val readPts: Long = 0,
    val unreadCount: Int = 0,
    val firstUnreadEventId: String? = null,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val online: Boolean = false,
    val mentioned: Boolean = false,
    val latestMentionEventId: String? = null
)
