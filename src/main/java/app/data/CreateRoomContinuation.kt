/*
 * Calls the service's createRoom with a null type and name, returning its Result unchanged.
 */
package app.data

import app.model.CreateDmResponse

internal class CreateRoomContinuation(private val service: ChatService) {
    suspend fun resume(): Result<CreateDmResponse> {
        return service.createRoom(type = null, name = null)
    }
}
