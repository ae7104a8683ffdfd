/*
 * All three flags default to null, so a caller can set any subset of pinned, muted and archived.
 */
package app.model

data class RoomPreferencesRequest(
    val pinned: Boolean? = null,
    val muted: Boolean? = null,
    val archived: Boolean? = null
)
