package app.model

/**
 * One claim of a red packet; claimedAt is in epoch milliseconds.
 */
data class RedPacketClaim(
    val displayName: String = "",
    val amount: String = "0.00",
    val bestLuck: Boolean = false,
    val claimedAt: Long = 0L
)
