package app.data

import app.model.CreateWithdrawalRequest

internal class CreateWithdrawalLambda(private val service: ChatService, private val request: CreateWithdrawalRequest) {
    /**
     * Sends the request unchanged to createWithdrawal and returns its response.
     */
    suspend fun invoke(): DataResponse<CreateWithdrawalResult> {
        return service.apiService.createWithdrawal(request)
    }
}
