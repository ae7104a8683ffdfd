package app.chat.ui

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun endIncomingCallJob(activity: IncomingCallActivity, status: String) {
    // IncomingCallSync runs on the IO dispatcher only when a call id is set. The call is ended in
    // either case.
    if (!activity.callId.isBlank()) {
        withContext(Dispatchers.IO) {
            IncomingCallSync(activity, status).run()
        }
    }
    activity.notifyCallEnded()
    activity.endCall()
}
