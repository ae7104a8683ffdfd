package app.model

/**
 * Payload of the "message" and "message_updated" stream events.
 */
data class MessageEvent(
    val roomId: String = "",
    val message: ChatMessage = ChatMessage()
)
