/*
 * Holds a red packet's amount as text, its count, payment password and an optional greeting.
 */
package app.model

data class CreateRedPacketRequest(
    val amount: String,
    val count: Int,
    val greeting: String = "",
    val paymentPassword: String,
    val exclusiveUserId: Long = 0
)
