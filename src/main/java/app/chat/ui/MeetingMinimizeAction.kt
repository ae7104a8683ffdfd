package app.chat.ui

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The page's minimise button (MeetingNative.minimize()): the host screen shrinks to the floating orb. */
class MeetingMinimizeAction(
    private val meeting: MeetingWindow,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        meeting.hostRef.get()?.minimizeMeeting()
    }
}
