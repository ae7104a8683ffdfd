/*
 * Recalls one message by calling the API's deleteMessage for the stored room and event ids, with
 * force set to true and the reason user_recalled.
 */
package app.data

import app.model.RecallRequest

internal class RecallEventLambda(private val service: ChatService, private val roomId: String, private val eventId: String) {
    suspend fun invoke(): Unit {
        return service.apiService.deleteMessage(roomId = roomId, eventId = eventId, request = RecallRequest(force = true, reason = "user_recalled"))
    }
}
