package app.model

/**
 * Saves an uploaded GIF as a favourite.
 */
data class AddGifRequest(
    val mediaUrl: String,
    val fileName: String
)
