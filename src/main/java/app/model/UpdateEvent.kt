package app.model

/**
 * Equality compares eventName and data, using UpdateEventData's own equals.
 */
data class UpdateEvent(
    val eventName: String,
    val data: UpdateEventData
)
