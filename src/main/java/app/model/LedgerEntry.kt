package app.model

/**
 * One wallet ledger row; direction is "debit" or "credit".
 */
data class LedgerEntry(
    val direction: String = "",
    val reasonLabel: String = "",
    val amount: String = "0.00",
    val balanceAfter: String = "0.00",
    val createdAt: String? = null
)
