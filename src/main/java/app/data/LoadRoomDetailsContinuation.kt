package app.data

import app.model.CreateDmResponse

internal class LoadRoomDetailsContinuation(private val service: ChatService) {
    suspend fun resume(): Result<CreateDmResponse> {
        // Always asks for the direct room with user id 0L.
        return service.getDirectRoom(userId = 0L)
    }
}
