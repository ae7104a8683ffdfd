package app.chat.ui

import android.content.Intent
import com.cysara.changliao.MeetingService
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The meeting is over (MeetingNative.ended()): call audio and the background service stop. A
 * page still on screen stays open to show the end; a minimised meeting (no screen) is closed.
 */
class MeetingEndedAction(
    private val meeting: MeetingWindow,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (meeting.destroyed) return
        meeting.audioPending = false
        meeting.restoreAudio()
        meeting.appContext.stopService(Intent(meeting.appContext, MeetingService::class.java))
        if (meeting.overlay != null || meeting.hostRef.get() == null) meeting.destroy()
    }
}
