package app.chat.ui

import com.cysara.changliao.IncomingCallActivity

internal suspend fun IncomingCallActivity.incomingCallHandler() {
        // Failures from syncing or notifying are discarded rather than thrown to the caller.
        runCatching { syncAndNotify() }
    }

/** [incomingCallHandler] as a launch block for the application scope. */
class IncomingCallHandler(private val activity: IncomingCallActivity) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = activity.incomingCallHandler()
}
