package app.model

/**
 * Body of a new message; only msgtype is always sent, the other fields when the type needs them.
 */
data class SendMessageRequest(
    val msgtype: String = "m.text",
    val body: String? = null,
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val images: List<MediaItem>? = null,
    val durationSeconds: Long = 0L,
    val roundVideo: Boolean = false,
    val replyToEventId: String? = null,
    val contactUserId: String? = null,
    val contactUsername: String? = null,
    val contactDisplayName: String? = null,
    val contactAvatarUrl: String? = null
)
