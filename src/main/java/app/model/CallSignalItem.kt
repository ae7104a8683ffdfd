/*
 * Pairs a numeric id with an event name and a string payload.
 */
package app.model

data class CallSignalItem(
    val id: Long,
    val eventName: String,
    val data: String
)
