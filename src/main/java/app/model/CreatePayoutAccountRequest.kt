/*
 * Carries a payout method and its account details; text fields left out default to blank and scope
 * to personal.
 */
package app.model

data class CreatePayoutAccountRequest(
    val method: String,
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val branchName: String = "",
    val qrUrl: String = "",
    val scope: String = "personal"
)
