/*
 * Immutable snapshot of a room's title, members, caller role, invite settings and media summary.
 */
package app.model

/**
 * Only roomId, title, direct, memberCount and members must be given; invitePolicy defaults to
 * "OPEN", allMuted to false and the rest to null.
 */
data class RoomProfile(
    val roomId: String,
    val title: String?,
    val direct: Boolean,
    val memberCount: Int,
    val members: List<RoomProfileMember>,
    val avatarUrl: String? = null,
    val currentUserRole: String? = null,
    val allMuted: Boolean = false,
    val invitePolicy: String = "OPEN",
    val inviteStatus: String? = null,
    val mediaSummary: RoomMediaSummary? = null,
    val groupId: String? = null,
    val joinQrPayload: String? = null
)
