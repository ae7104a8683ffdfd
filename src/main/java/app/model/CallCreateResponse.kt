/*
 * Holds one string callId; data class equality compares only that field.
 */
package app.model

data class CallCreateResponse(
    val callId: String
)
