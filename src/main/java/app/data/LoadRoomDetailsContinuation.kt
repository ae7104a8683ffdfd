package app.data

internal class LoadRoomDetailsContinuation(private val service: ChatService) {
    suspend fun resume(): OperationResult<RoomDetails> {
        // Always asks for the direct room with user id 0L.
        return service.getDirectRoom(userId = 0L)
    }
}
