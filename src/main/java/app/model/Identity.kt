package app.model

/**
 * Real-name verification state; status is "approved", "pending" or "rejected".
 */
data class Identity(
    val status: String = "",
    val realName: String = "",
    val idNumberMasked: String = "",
    val rejectReason: String = ""
)
