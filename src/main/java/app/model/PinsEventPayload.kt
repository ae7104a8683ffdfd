package app.model

/**
 * Payload of the "message_pins" event; the pins themselves are fetched again.
 */
data class PinsEventPayload(
    val roomId: String = ""
)
