package app.model

/**
 * A blank remark clears the friend's remark.
 */
data class UpdateRemarkRequest(
    val remark: String
)
