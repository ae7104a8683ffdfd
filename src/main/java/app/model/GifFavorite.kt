/*
 * Immutable record pairing an id with a media URL and file name; only the creation time may be
 * omitted.
 */
package app.model

data class GifFavorite(
    val id: String,
    val mediaUrl: String,
    val fileName: String,
    val createdAt: String? = null,
)
