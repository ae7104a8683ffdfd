package app.model

/**
 * Asks the user with this username to become a friend.
 */
data class AddFriendRequest(
    val username: String
)
