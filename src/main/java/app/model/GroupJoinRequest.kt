package app.model

/**
 * A request to join a group: displayName is the requester, message the text sent with it.
 */
data class GroupJoinRequest(
    val id: Long = 0L,
    val roomId: String = "",
    val groupId: String = "",
    val groupTitle: String = "",
    val displayName: String = "",
    val message: String = ""
)
