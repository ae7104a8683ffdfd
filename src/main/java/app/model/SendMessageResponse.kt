/*
 * Wraps one ChatMessage as the response's message field.
 */
package app.model

data class SendMessageResponse(val message: ChatMessage)
