package app.notify

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import app.compat.NotificationApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object NotificationChannels {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun createChannels(context: Context) {
        // Channels exist only from API 26; older versions rely on the builder's priority and
        // silent flag set in MessageNotifier.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        // Each channel is created only when absent, so a channel that already exists keeps its
        // current settings.
        if (manager.getNotificationChannel("im_messages") == null) {
            NotificationApi.prepare()
            manager.createNotificationChannel(
                kotlin.io.path.f_2.t().apply {
                    kotlin.io.path.f_2.A(this)
                    kotlin.io.path.f_2.z(this)
                }
            )
        }

        // This id must match the one MessageNotifier picks when sound is off.
        if (manager.getNotificationChannel("im_messages_silent") == null) {
            NotificationApi.prepare()
            manager.createNotificationChannel(
                kotlin.io.path.f_2.x().apply {
                    kotlin.io.path.f_2.B(this)
                    kotlin.io.path.f_2.C(this)
                    kotlin.io.path.f_2.D(this)
                }
            )
        }
    }

    // Launcher icon rendered once and reused for message notifications.
    var largeIcon: Bitmap? = null

}
