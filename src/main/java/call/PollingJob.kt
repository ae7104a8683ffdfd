package call

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls the call's signals (GET api/calls/{callId}/signals?after=) once a second while the call
 * screen is alive and hands each new signal to [IncomingCallActivity.onSignalingMessage]. It
 * backs up the event stream, which delivers the same events; the activity drops duplicates.
 */
class PollingJob(private val activity: IncomingCallActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var after = 0L
        while (scope.isActive && !activity.released) {
            val callId = activity.callId
            if (callId.isNotBlank()) {
                // A failed poll is retried on the next round.
                activity.repository.getCallSignals(callId, after).onSuccess { response ->
                    for (signal in response.signals.sortedBy { it.id }) {
                        if (signal.id <= after) continue
                        after = signal.id
                        if (activity.released) return
                        activity.onSignalingMessage(signal.eventName, signal.data)
                    }
                }
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    companion object {
        const val POLL_INTERVAL_MS = 1000L
    }
}
