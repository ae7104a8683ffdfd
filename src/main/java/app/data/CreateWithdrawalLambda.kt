package app.data

import app.model.SyncRequest

internal class CreateWithdrawalLambda(private val service: ChatService, private val request: SyncRequest) {
    /**
     * Sends the request unchanged to createWithdrawal and returns its response.
     */
    suspend fun invoke(): DataResponse<CreateWithdrawalResult> {
        return service.apiService.createWithdrawal(request)
    }
}
