package app.model

/**
 * The session token and the signed-in user.
 */
data class LoginResponse(
    val token: String = "",
    val user: AccountProfile = AccountProfile()
)
