package app.model

/**
 * A user found by invite code; it carries no id.
 */
data class UserProfile(
    val username: String = "",
    val displayName: String? = null,
    val avatarUrl: String? = null
)
