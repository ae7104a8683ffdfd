package call

import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope

/**
 * One message sync for the call's room (room list, the room's history, then the list and chat
 * refresh events), started by [IncomingCallActivity.startMessageSync]. Failures are dropped: the
 * next sync catches up.
 */
class MessageSyncJob(private val activity: IncomingCallActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { activity.syncAndNotify() }
    }
}
