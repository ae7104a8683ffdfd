package app.chat.ui

/**
 * Shared by the result rows of one search screen: while a person result is being opened, further
 * taps are ignored.
 */
class OpenPersonGuard {
    @Volatile
    var opening: Boolean = false
}
