/*
 * Returns the list of points orders from the API client's getPointsOrders.
 */
package app.data

import app.model.PointsOrder

internal class PointsOrdersLambda(private val service: ChatService) {
    suspend fun invoke(): List<PointsOrder> {
        return service.apiService.getPointsOrders()
    }
}
