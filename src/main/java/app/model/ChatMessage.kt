package app.model

/**
 * One timeline message as the server sends it. Every field has a default, so Gson builds it with
 * the no-arg constructor and absent fields keep these values. localState is set only on the
 * client ("sending", "failed") and stays null for server messages.
 */
data class ChatMessage(
    val eventId: String = "",
    val sender: String = "",
    val senderUserId: String? = null,
    val senderName: String? = null,
    val senderAvatarUrl: String? = null,
    val body: String? = null,
    val msgtype: String = "m.text",
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val images: List<MediaItem>? = null,
    val durationSeconds: Long = 0L,
    val roundVideo: Boolean = false,
    val replyToEventId: String? = null,
    val replyToSender: String? = null,
    val replyToSenderName: String? = null,
    val replyToBody: String? = null,
    val replyToMsgtype: String? = null,
    val replyToDurationSeconds: Long = 0L,
    val callType: String? = null,
    val callStatus: String? = null,
    val contactUserId: String? = null,
    val contactUsername: String? = null,
    val contactDisplayName: String? = null,
    val contactAvatarUrl: String? = null,
    val contactPrivileged: Boolean = false,
    val redPacketId: String? = null,
    val exclusiveName: String? = null,
    val greeting: String? = null,
    val timestamp: Long? = null,
    val seq: Long = 0L,
    val receiptStatus: String? = null,
    val localState: String? = null
)
