package app.data

internal class RoomByIdLambda(private val service: ChatService, private val roomId: String) {
    /**
     * Fetches payout accounts keyed by roomId and returns the response unwrapped.
     */
    suspend fun invoke(): DataResponse<List<PayoutAccount>> {
        return service.apiService.getPayoutAccounts(scope = roomId)
    }
}
