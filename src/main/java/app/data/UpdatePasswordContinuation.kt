package app.data

internal class UpdatePasswordContinuation(private val service: ChatService) {
    /**
     * Both password arguments are passed as null to updatePassword.
     */
    suspend fun resume(): OperationResult<Unit> {
        return service.updatePassword(currentPassword = null, newPassword = null)
    }
}
