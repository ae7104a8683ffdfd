package app.model

/**
 * Usernames of the friends to add to the room.
 */
data class InviteRequest(
    val usernames: List<String>
)
