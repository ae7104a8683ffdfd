/*
 * Immutable withdrawal record in which every field defaults to zero, an empty string or null, so
 * any subset can be supplied.
 */
package app.model

data class WithdrawalRequest(
    val id: Long = 0L,
    val amount: String = "0.00",
    val method: String = "",
    val methodLabel: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val bankName: String = "",
    val branchName: String = "",
    val qrUrl: String = "",
    val status: String = "",
    val statusLabel: String = "",
    val remark: String = "",
    val reviewRemark: String = "",
    val createdAt: String? = null,
)
