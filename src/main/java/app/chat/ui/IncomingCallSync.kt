package app.chat.ui

import com.cysara.changliao.IncomingCallActivity

/**
 * Tells the server the call is over (POST api/calls/{callId}/end) with [status] as the reason
 * ("hangup", "cancelled", "rejected" or an error code). A failure is dropped: the screen closes
 * anyway and the server ends an unanswered call itself.
 */
class IncomingCallSync(private val activity: IncomingCallActivity, private val status: String) {

    suspend fun run() {
        val callId = activity.callId
        if (callId.isBlank()) return
        activity.repository.endCall(callId, status)
    }
}
