/*
 * Holds one room member's identifiers, display name, role, mute time and account flags.
 */
package app.model

/**
 * Username, matrixUserId and displayName have no defaults, so callers must pass them, even a null
 * displayName.
 */
data class RoomProfileMember(
    val userId: Long? = null,
    val username: String,
    val matrixUserId: String,
    val displayName: String?,
    val accountCancelled: Boolean = false,
    val role: String? = null,
    val privileged: Boolean = false,
    val mutedUntil: Long? = null,
    val mentionToken: String? = null,
    val avatarUrl: String? = null
)
