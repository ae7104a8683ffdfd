package app.model

/**
 * A points redemption order.
 */
data class PointsOrder(
    val id: Long = 0L,
    val productId: Long = 0L,
    val productName: String = "",
    val points: Long = 0L,
    val status: String = "",
    val statusLabel: String = "",
    val receiverName: String = "",
    val receiverPhone: String = "",
    val address: String = "",
    val createdAt: String? = null
)
