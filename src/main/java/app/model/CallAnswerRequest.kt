/*
 * Pairs an answer string with a callee key; neither value may be null.
 */
package app.model

data class CallAnswerRequest(
    val answer: String,
    val calleeKey: String
)
