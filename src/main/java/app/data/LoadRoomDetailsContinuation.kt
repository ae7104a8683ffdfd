package app.data

internal class LoadRoomDetailsContinuation(private val service: ChatService) {
    suspend fun resume(): OperationResult<RoomDetails> {
        // Always requests details for room id 0L.
        return service.loadRoomDetails(roomId = 0L)
    }
}
