/*
 * A foreground service that keeps a running meeting alive. On each start it builds an ongoing
 * notification that reopens MeetingActivity for the room of MeetingWindow.instance, or
 * MainActivity when there is no session. It then promotes itself with foreground types chosen from
 * the permissions already granted. If the system refuses the foreground start, the service stops
 * and may destroy the session. Removing the app's task destroys the session.
 */
package com.cysara.changliao

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.chat.ui.MeetingWindow
import notification.NotificationChannelHelper

/** 会议进行中的前台服务，常驻通知可点击返回会议。 */
class MeetingService: Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = MeetingWindow.instance
        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from Android O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepare()
            manager.createNotificationChannel(NotificationChannelHelper.channel())
        }
        val launch = session?.let {
            // SINGLE_TOP lets a MeetingActivity already on top receive onNewIntent. meetingId and
            // creationEntry stay empty because the existing session is reused anyway.
            MeetingActivity.createIntent(this, it.roomId, null, false).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        } ?: Intent(this, MainActivity::class.java)
        val notification = NotificationCompat.Builder(
            this,
            "active_meeting",
        ).apply {
            setSmallIcon(R.drawable.ic_meeting)
            setContentTitle(session?.title ?: "畅聊会议")
            setContentText("正在参会 · 点击返回会议")
            // UPDATE_CURRENT replaces the extras of an earlier intent with the same request code
            // 602.
            setContentIntent(PendingIntent.getActivity(this@MeetingService, 602, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            setOngoing(true)
            setCategory(Notification.CATEGORY_CALL)
        }.build()
        // Example: with camera granted and microphone denied, the types are MEDIA_PLAYBACK or
        // CAMERA.
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        val cameraGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (cameraGranted) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        // Android 11 以下只声明媒体播放类型。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        try {
            ServiceCompat.startForeground(this, 602, notification, types)
        } catch (_: RuntimeException) {
            // 系统拒绝前台服务时停止本服务；悬浮窗存在或会议宿主已消失时释放会话。
            session?.let {
                Toast.makeText(it.appContext, "系统未允许会议后台运行，请重新进入会议并检查麦克风权限", Toast.LENGTH_LONG).show()
                // The session is destroyed only when it is floating or has no host. An open
                // MeetingActivity keeps showing it.
                if (it.overlay != null || it.hostRef.get() == null) it.destroy()
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // Without a session the service still went foreground once and then stops right away.
        if (session == null) stopSelf()
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // Swiping the task away ends the meeting even while an overlay is showing.
        MeetingWindow.instance?.destroy()
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
