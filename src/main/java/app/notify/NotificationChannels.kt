/*
 * Registers the two channels used for message notifications and holds the shared large-icon
 * bitmap. The channel ids must match the ones MessageNotifier chooses: "im_messages" at high
 * importance for sound and "im_messages_silent" at low importance.
 */
package app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object NotificationChannels {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun create(context: Context) {
        // Channels exist only from API 26; on older versions there is nothing to register.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        // Checking first keeps repeated calls harmless, and a channel that already exists keeps
        // its current settings.
        if (manager.getNotificationChannel("im_messages") == null) {
            manager.createNotificationChannel(
                NotificationChannel("im_messages", context.getString(R.string.channel_im_messages), NotificationManager.IMPORTANCE_HIGH)
            )
        }

        if (manager.getNotificationChannel("im_messages_silent") == null) {
            manager.createNotificationChannel(
                NotificationChannel("im_messages_silent", context.getString(R.string.channel_im_messages_silent), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    // Launcher icon rendered once and reused for message notifications.
    var largeIcon: Bitmap? = null

}
