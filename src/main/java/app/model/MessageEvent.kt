package app.model

/**
 * Payload of the "message" and "message_updated" stream events.
 */
data class MessageEvent(
    val roomId: String = "",
    val message: ChatMessage = ChatMessage()
) {
    /** When the message was sent (its timestamp; 0 when unknown), for keeping the newest per room. */
    val sentAt: Long get() = message.timestamp ?: 0L
}
