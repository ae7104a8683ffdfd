package app.model

/**
 * A pinned timeline event of a room.
 */
data class TimelineEvent(
    val eventId: String = "",
    val sender: String = "",
    val senderName: String? = null,
    val body: String? = null,
    val msgtype: String = "m.text",
    val timestamp: Long? = null
)
