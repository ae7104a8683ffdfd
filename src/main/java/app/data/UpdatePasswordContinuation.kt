package app.data

internal class UpdatePasswordContinuation(private val service: ChatService) {
    /**
     * Both password arguments are passed as null to updatePaymentPassword.
     */
    suspend fun resume(): Result<Unit> {
        return service.updatePaymentPassword(currentPassword = null, newPassword = null)
    }
}
