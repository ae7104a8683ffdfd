package app.data

internal class CheckInLambda(private val service: ChatService) {
    /**
     * Makes a single check-in call and returns the response without inspecting it.
     */
    suspend fun invoke(): DataResponse<CheckInResult> {
        return service.apiService.checkIn()
    }
}
