/*
 * Sets one room's invite policy through the API, sending it as a body with the single key
 * invitePolicy, and returns the string map the API responds with.
 */
package app.data

internal class InvitePolicyUpdateLambda(private val service: ChatService, private val roomId: String, private val invitePolicy: String) {
    suspend fun invoke(): Map<String, String> {
        return service.apiService.setInvitePolicy(roomId = roomId, body = mapOf("invitePolicy" to invitePolicy))
    }
}
