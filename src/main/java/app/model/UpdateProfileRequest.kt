/*
 * Carries a display name and avatar URL together, both required and with no defaults.
 */
package app.model

data class UpdateProfileRequest(
    val displayName: String,
    val avatarUrl: String,
)
