package app.model

/**
 * One page of room history; the flags tell whether older or newer messages remain.
 */
data class RoomMessagesPage(
    val messages: List<ChatMessage> = emptyList(),
    val hasOlder: Boolean = false,
    val hasNewer: Boolean = false
)
