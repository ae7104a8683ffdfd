package app.data

internal class PointsOrdersLambda(private val service: ChatService) {
    suspend fun invoke(): DataResponse<List<PointsOrder>> {
        // Fetches points orders with no arguments and no local processing.
        return service.apiService.getPointsOrders()
    }
}
