/*
 * Builds and posts a notification for one chat message. The title is the sender's name unless it
 * is blank, equals the sender id or looks like an id; otherwise it is the room's title or name
 * from a fresh room fetch, and finally a fixed string. roomId.hashCode() serves as both the
 * notification id and the PendingIntent request code, so a newer message in a room replaces that
 * room's earlier notification. The sound preference picks the channel, priority and silence.
 */
package app.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.cysara.changliao.ChatActivity
import app.data.ChatService
import app.model.ChatMessage

class MessageNotifier(
    private val message: ChatMessage,
    private val context: Context,
    private val roomId: String,
    private val text: String
) {
    suspend operator fun invoke() {
        // Names that look like raw account ids are not shown as the title.
        val senderNameFromMessage = message.senderName?.takeIf { name ->
            if (name.isBlank()) return@takeIf false
            if (name == message.sender) return@takeIf false
            // For example, "abcdef0123456789" (16 letters or digits) is rejected, while "Alice" is
            // kept; any name containing both '@' and ':' is also rejected.
            val externalLike = name.length >= 16 && name.all { it.isLetterOrDigit() || it == '-' || it == '_' }
            val matrixLike = name.contains("@") && name.contains(":")
            !(externalLike || matrixLike)
        }

        // The network fetch runs only when no usable sender name exists; a failed fetch or an
        // unknown room yields null.
        val fallbackSenderName = senderNameFromMessage ?: run {
            val rooms = ChatService(context).fetchRooms().getOrNull()
            // A non-blank title is preferred over a non-blank name.
            rooms?.firstOrNull { it.roomId == roomId }?.let { it.title?.takeIf { t -> t.isNotBlank() } ?: it.name?.takeIf { n -> n.isNotBlank() } }
        } ?: senderNameFromMessage ?: "新消息"

        // Used as the Person key, falling back to the sender when no user id is set.
        val senderUserId = message.senderUserId ?: message.sender
        
        // A missing timestamp is shown as the current time.
        val ts = message.timestamp ?: System.currentTimeMillis()

        val intent = ChatActivity.createIntent(context, roomId, fallbackSenderName, 0, null).apply {
            // NEW_TASK is needed because the context may not be an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // UPDATE_CURRENT refreshes the extras of a room's existing PendingIntent, so the tap opens
        // the latest title.
        val pendingIntent = PendingIntent.getActivity(
            context, roomId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The launcher icon is drawn once into a 128×128 bitmap and cached for later
        // notifications.
        val largeIcon = NotificationChannels.largeIcon ?: run {
            val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
            val drawable = context.packageManager.getApplicationIcon(context.packageName)
            drawable.setBounds(0, 0, 128, 128)
            drawable.draw(Canvas(bitmap))
            bitmap.also { NotificationChannels.largeIcon = it }
        }
        
        val person = Person.Builder()
            .setName(fallbackSenderName)
            .setIcon(IconCompat.createWithBitmap(largeIcon))
            .setKey(senderUserId)
            .build()

        // A preference that was never set counts as sound enabled.
        val soundEnabled = context.getSharedPreferences("im_me_prefs", Context.MODE_PRIVATE)
            .getBoolean("notify_sound", true)
        // These ids must match the channels registered in NotificationChannels.
        val channelId = if (soundEnabled) "im_messages" else "im_messages_silent"

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(com.cysara.changliao.R.drawable.ic_notification)
            .setContentTitle(fallbackSenderName)
            .setContentText(text)
            .setLargeIcon(largeIcon)
            .setStyle(
                NotificationCompat.MessagingStyle(person)
                    .setConversationTitle(fallbackSenderName)
                    .addMessage(NotificationCompat.MessagingStyle.Message(text, ts, person))
            )
            .setPriority(if (soundEnabled) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .setSilent(!soundEnabled)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)

        val notification = builder.build()
        // If posting throws a SecurityException, the message is simply not shown.
        try {
            NotificationManagerCompat.from(context).notify(roomId.hashCode(), notification)
        } catch (e: SecurityException) {
            return
        }
    }
}
