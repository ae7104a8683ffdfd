/*
 * Returns the list of group join requests that the API client's getGroupJoinRequests yields.
 */
package app.data

import app.model.GroupJoinRequest

internal class GroupJoinRequestsLambda(private val service: ChatService) {
    suspend fun invoke(): List<GroupJoinRequest> {
        return service.apiService.getGroupJoinRequests()
    }
}
