/*
 * Wallet state with the balance both as a string and as a Long cents count, plus ledger and
 * withdrawal lists; every field has an empty default.
 */
package app.model

data class WalletSnapshot(
    val balance: String = "0.00",
    val balanceCents: Long = 0L,
    val ledger: List<LedgerEntry> = emptyList(),
    val withdrawals: List<WithdrawalRequest> = emptyList(),
)
