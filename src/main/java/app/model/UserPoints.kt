package app.model

/**
 * The user's points and the check-in and redemption gates.
 */
data class UserPoints(
    val points: Long = 0L,
    val dailyPoints: Long = 0L,
    val checkinEnabled: Boolean = false,
    val checkedInToday: Boolean = false,
    val realNameRequired: Boolean = false,
    val identityApproved: Boolean = false,
    val redemptionWhitelisted: Boolean = false
)
