/*
 * Immutable friend record holding identifiers, names, status text and last-seen time, with
 * optional fields defaulting to null or false.
 */
package app.model

data class FriendSummary(
    val id: Long,
    val userId: Long,
    val publicUserId: String? = null,
    val username: String,
    val matrixUserId: String,
    val displayName: String?,
    val remark: String? = null,
    val status: String,
    val accountCancelled: Boolean = false,
    val lastSeenAt: String? = null,
)
