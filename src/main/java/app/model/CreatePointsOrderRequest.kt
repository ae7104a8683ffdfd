package app.model

/**
 * Redeems one product, shipped to the given receiver and address.
 */
data class CreatePointsOrderRequest(
    val productId: Long,
    val receiverName: String,
    val receiverPhone: String,
    val address: String
)
