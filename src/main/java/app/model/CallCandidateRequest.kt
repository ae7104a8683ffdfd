/*
 * Holds one candidate string with its line index; only sdpMid may be null.
 */
package app.model

data class CallCandidateRequest(
    val sdpMid: String?,
    val sdpMLineIndex: Int,
    val candidate: String
)
