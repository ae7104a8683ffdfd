package app.model

/**
 * One entry of an album message; every field may be absent.
 */
data class MediaItem(
    val mediaUrl: String? = null,
    val mimeType: String? = null,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null
)
