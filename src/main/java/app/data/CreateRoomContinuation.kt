package app.data

internal class CreateRoomContinuation(private val service: ChatService) {
    suspend fun resume(): OperationResult<RoomDetails> {
        // Passes type and name as null to createRoom.
        return service.createRoom(type = null, name = null)
    }
}
