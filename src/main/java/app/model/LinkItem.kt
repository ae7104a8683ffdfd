package app.model

/**
 * A discovery entry; iconUrl may be relative to the server.
 */
data class LinkItem(
    val name: String = "",
    val description: String? = null,
    val iconUrl: String? = null,
    val link: String = ""
)
