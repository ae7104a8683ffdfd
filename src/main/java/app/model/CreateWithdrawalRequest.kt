package app.model

/**
 * A withdrawal application: account is the payout account id, amount is in cents, authToken the
 * payment authorisation when one was given.
 */
data class CreateWithdrawalRequest(
    val account: String,
    val amount: Long,
    val authToken: String? = null
)
