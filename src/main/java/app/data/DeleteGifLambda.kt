package app.data

internal class RoomWatchLambda(private val service: ChatService, private val roomId: String) {
    /**
     * Declares no return type, so the deleteGif response is discarded.
     */
    suspend fun invoke() {
        service.apiService.deleteGif(id = roomId)
    }
}
