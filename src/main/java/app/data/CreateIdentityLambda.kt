package app.data

import app.model.SubmitIdentityRequest

internal class CreateIdentityLambda(private val service: ChatService, private val request: SubmitIdentityRequest) {
    /**
     * Forwards the identity request as is; the response carries a Unit payload.
     */
    suspend fun invoke(): DataResponse<Unit> {
        return service.apiService.createIdentity(request)
    }
}
