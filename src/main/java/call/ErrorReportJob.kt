package call

import app.chat.ui.IncomingCallTask
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Ends the call because of [reason] ("rejected", "permission_denied", "connect_failed",
 * "sdp_create_failed", "sdp_set_failed", "key_exchange_failed"): the reason is reported to the
 * server (POST api/calls/{callId}/end) when the call has an id, the post-call sync is started and
 * the screen is closed, as the hang-up button does.
 */
class ErrorReportJob(
    private val activity: IncomingCallActivity,
    private val reason: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (activity.released) return
        IncomingCallTask(activity, reason).run()
    }
}
