/*
 * Describes one media entry; every parameter has a default, so an instance can be built with no
 * arguments.
 */
package app.model

data class RoomMediaItem(
    val eventId: String? = null,
    val roomId: String? = null,
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val msgtype: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val albumIndex: Int = 0,
    val timestamp: Long? = null,
    val sender: String? = null,
    val senderName: String? = null,
    val body: String? = null
)
