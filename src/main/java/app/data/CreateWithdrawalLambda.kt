/*
 * Sends the CreateWithdrawalRequest given at construction to the API's createWithdrawal and
 * returns the WithdrawalRequest it yields.
 */
package app.data

import app.model.CreateWithdrawalRequest
import app.model.WithdrawalRequest

internal class CreateWithdrawalLambda(private val service: ChatService, private val request: CreateWithdrawalRequest) {
    suspend fun invoke(): WithdrawalRequest {
        return service.apiService.createWithdrawal(request)
    }
}
