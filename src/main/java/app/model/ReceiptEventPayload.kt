package app.model

/**
 * Payload of the "receipt" event: reader has read the room up to eventId.
 */
data class ReceiptEventPayload(
    val roomId: String = "",
    val reader: String = "",
    val eventId: String = ""
)
