package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * The "active_meeting" channel of MeetingService's ongoing notification (API 26+): quiet, no
 * badge. prepare() builds it once; channel() hands it to NotificationManager.createNotificationChannel.
 */
@RequiresApi(Build.VERSION_CODES.O)
object NotificationChannelHelper {
    const val CHANNEL_ID = "active_meeting"
    private var channel: NotificationChannel? = null

    @Synchronized
    fun prepare() {
        if (channel != null) return
        channel = NotificationChannel(CHANNEL_ID, "进行中的会议", NotificationManager.IMPORTANCE_LOW).apply {
            description = "参会时保持会议在后台运行"
            setShowBadge(false)
        }
    }

    @Synchronized
    fun channel(): NotificationChannel {
        prepare()
        return channel!!
    }
}
