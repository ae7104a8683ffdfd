package app.chat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The page joined the meeting (MeetingNative.joined()): call audio is routed (now, or when a host
 * screen attaches), and the background service starts so the meeting survives leaving the screen;
 * on Android 13+ the notification permission is asked first (MeetingResultCallback 1 then starts it).
 */
class MeetingJoinedAction(
    private val meeting: MeetingWindow,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (meeting.destroyed) return
        meeting.audioPending = true
        val host = meeting.hostRef.get() ?: return
        meeting.routeCallAudio()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(host, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            host.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            meeting.startBackgroundService()
        }
    }
}
