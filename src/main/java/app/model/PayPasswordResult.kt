package app.model

/**
 * Whether a payment password is set.
 */
data class PayPasswordResult(
    val hasPassword: Boolean = false
)
