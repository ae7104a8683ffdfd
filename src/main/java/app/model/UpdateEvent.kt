package app.model

/**
 * Equality compares eventName and the holder, using the holder's own equals.
 */
data class UpdateEvent(
    val eventName: String,
    val data: UpdateEventData
)
