package app.model

/**
 * The signed-in user's own profile (api/auth/me).
 */
data class AccountProfile(
    val id: Long = 0L,
    val username: String = "",
    val displayName: String? = null,
    val avatarUrl: String? = null
)
