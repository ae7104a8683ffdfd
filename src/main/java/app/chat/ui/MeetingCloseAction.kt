package app.chat.ui

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The page closed the meeting (MeetingNative.close()): the session ends ([MeetingDestroyAction]). */
class MeetingCloseAction(
    private val meeting: MeetingWindow,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = MeetingDestroyAction(meeting)()
}
