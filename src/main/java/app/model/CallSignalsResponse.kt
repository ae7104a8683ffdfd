/*
 * Wraps a list of call signal items; the list defaults to empty.
 */
package app.model

data class CallSignalsResponse(
    val signals: List<CallSignalItem> = emptyList()
)
