package app.model

/**
 * Asks where to upload a file of this name and type.
 */
data class UploadUrlRequest(
    val fileName: String,
    val mimeType: String,
    val fileSize: Long = 0L
)
