package app.model

/**
 * Marks the room read up to eventId; a null eventId marks everything read.
 */
data class MarkReadRequest(
    val eventId: String? = null
)
