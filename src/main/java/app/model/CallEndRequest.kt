/*
 * Wraps a single reason string, with equals, hashCode and copy from the data class.
 */
package app.model

data class CallEndRequest(
    val reason: String
)
