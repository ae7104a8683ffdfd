package app.model

/**
 * Payload of "room_deleted", "history_cleared" and "message_deleted"; eventId is empty when the
 * event names no message.
 */
data class RoomEventPayload(
    val roomId: String = "",
    val eventId: String = ""
)
