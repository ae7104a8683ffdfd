/*
 * Calls checkIn on the service's API client and returns its UserPoints.
 */
package app.data

import app.model.UserPoints

internal class CheckInLambda(private val service: ChatService) {
    suspend fun invoke(): UserPoints {
        return service.apiService.checkIn()
    }
}
