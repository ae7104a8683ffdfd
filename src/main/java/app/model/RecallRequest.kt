package app.model

/**
 * Body of a message deletion; force removes it for everyone.
 */
data class RecallRequest(
    val force: Boolean = false,
    val reason: String = ""
)
