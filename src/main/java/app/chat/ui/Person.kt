package app.chat.ui

/**
 * Value type holding only a username, and equality compares username.
 */
data class Person(val username: String)
