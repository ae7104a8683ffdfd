/*
 * A page of media items; the defaults give an empty page with hasMore false.
 */
package app.model

data class RoomMediaPage(
    val items: List<RoomMediaItem> = emptyList(),
    val hasMore: Boolean = false
)
