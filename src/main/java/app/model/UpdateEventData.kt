/*
 * Holds one update event; room, message and event id may be null, and pts defaults to zero.
 */
package app.model

data class UpdateEventData(
    val roomId: String?,
    val pts: Long = 0,
    val message: ChatMessage?,
    val eventId: String?
)
