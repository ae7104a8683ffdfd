package app.model

/**
 * A user as shown on the detail screen and in search results. publicId is the public user code;
 * userDesc holds the matrix user id when known, else empty.
 */
data class UserCard(
    val userId: Long = 0L,
    val publicId: String? = null,
    val userName: String = "",
    val userDesc: String = "",
    val displayName: String? = null,
    val avatar: String? = null,
    val privileged: Boolean = false
)
