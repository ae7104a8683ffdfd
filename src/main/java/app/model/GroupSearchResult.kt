package app.model

/**
 * A group found by search; joined and pending tell whether a join request still makes sense.
 */
data class GroupSearchResult(
    val roomId: String = "",
    val groupId: String = "",
    val title: String = "",
    val description: String = "",
    val joined: Boolean = false,
    val pending: Boolean = false
)
