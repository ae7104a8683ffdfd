/*
 * Pairs a new password with an old one, which may be omitted.
 */
package app.model

data class SetPaymentPasswordRequest(
    val password: String,
    val oldPassword: String = ""
)
