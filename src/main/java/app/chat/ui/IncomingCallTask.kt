/*
 * Ends an incoming call. When a call id exists, IncomingCallSync first reports the status on the
 * IO dispatcher. Then the activity is notified and ends the call.
 */
package app.chat.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IncomingCallTask(private val activity: IncomingCallActivity, private val status: String) {
    /** CallControlClickListener runs the task as `IncomingCallTask(activity, status)()`. */
    suspend operator fun invoke() = run()

    suspend fun run() {
        // A blank call id skips the sync, but the call still ends locally.
        if (activity.callId.isNotBlank()) {
            withContext(Dispatchers.IO) { IncomingCallSync(activity, status).run() }
        }
        activity.notifyCallEnded()
        activity.endCall()
    }
}
