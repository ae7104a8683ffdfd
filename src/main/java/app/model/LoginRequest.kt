package app.model

/**
 * code is the 6-digit Google Authenticator code, sent only when the account asks for it.
 */
data class LoginRequest(
    val username: String,
    val password: String,
    val code: String? = null,
    val deviceName: String? = "Android IM",
    val clientType: String? = "ANDROID"
)
