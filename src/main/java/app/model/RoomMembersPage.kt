/*
 * Describes one page of room members; with every default it is an empty page, offset 0, limit 50,
 * hasMore false.
 */
package app.model

data class RoomMembersPage(
    val members: List<RoomProfileMember> = emptyList(),
    val total: Long = 0,
    val offset: Int = 0,
    val limit: Int = 50,
    val hasMore: Boolean = false
)
