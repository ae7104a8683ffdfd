/*
 * Wraps a non-null list of usernames; the list itself may be empty.
 */
package app.model

data class RoomMembersLookupRequest(
    val usernames: List<String>
)
