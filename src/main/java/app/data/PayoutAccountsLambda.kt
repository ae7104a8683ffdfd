package app.data

import app.model.PayoutAccount

internal class PayoutAccountsLambda(private val service: ChatService, private val scope: String) {
    /**
     * Fetches payout accounts keyed by scope and returns the response unwrapped.
     */
    suspend fun invoke(): List<PayoutAccount> {
        return service.apiService.getPayoutAccounts(scope = scope)
    }
}
