package app.model

/**
 * Another user's balances, as decimal text.
 */
data class UserBalances(
    val balance: String = "0.00",
    val freezeBalance: String = "0.00",
    val commission: String = "0.00"
)
