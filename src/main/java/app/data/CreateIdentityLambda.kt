package app.data

import app.model.Identity
import app.model.SubmitIdentityRequest

internal class CreateIdentityLambda(private val service: ChatService, private val request: SubmitIdentityRequest) {
    /**
     * Forwards the identity request as is; the response is the submitted identity.
     */
    suspend fun invoke(): Identity {
        return service.apiService.createIdentity(request)
    }
}
