package app.chat.ui

/**
 * Value type holding only a room id, and equality compares roomId.
 */
data class Conversation(val roomId: String)
