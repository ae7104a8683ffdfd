/*
 * A named tab with a required link and a discoveryId that may be null.
 */
package app.model

data class AppHomeTab(
    val name: String,
    val discoveryId: Long?,
    val link: String
)
