/*
 * Bundles the fields sent to register an account.
 */
package app.model

/**
 * Only username, password and registrationMode must be supplied; deviceName and clientType default
 * to fixed values, the rest to null.
 */
data class RegisterRequest(
    val username: String,
    val password: String,
    val inviteCode: String? = null,
    val registrationMode: String,
    val deviceName: String? = "Android IM",
    val deviceId: String? = null,
    val clientType: String? = "ANDROID",
    val channelCode: String? = null
)
