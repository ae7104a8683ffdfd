/*
 * Holds one count per media kind; each is a Long that defaults to zero.
 */
package app.model

data class RoomMediaSummary(
    val images: Long = 0,
    val videos: Long = 0,
    val files: Long = 0,
    val audio: Long = 0
)
