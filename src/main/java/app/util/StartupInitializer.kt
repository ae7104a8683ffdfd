package app.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.api.JsonCodec
import app.data.AuthTokenManager
import app.data.ChatService
import app.model.MessageEvent
import app.notify.EventBus
import app.notify.EventServiceManager
import app.notify.MessageNotifier
import app.notify.NotificationChannels
import app.preview.ImagePreviewIntents
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.launch

/**
 * Work started once when the process starts: new-message notifications and incoming calls are
 * hooked to the event bus, and the event stream is opened when a login is saved.
 */
object StartupInitializer {
    private var messageListener: ((String, String) -> Unit)? = null

    @JvmStatic
    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        if (messageListener == null) {
            val listener: (String, String) -> Unit = { eventName, data ->
                if (eventName == "message") notifyMessage(app, data)
                if (eventName == "call_offer") openIncomingCall(app, data)
            }
            messageListener = listener
            EventBus.addListener(listener)
        }
        if (AuthTokenManager(app).getToken() != null) EventServiceManager.start(app)
    }

    /** A call to this user opens the call screen with the extras it reads. */
    private fun openIncomingCall(context: Context, data: String) {
        // A replayed update carries only the room: without its call there is nothing to answer.
        val call = runCatching { JsonCodec.gson.fromJson(data, Map::class.java) }.getOrNull()?.takeIf { it["callId"] != null } ?: return
        val intent = Intent(context, IncomingCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("call_kind", call["type"] as? String).putExtra("call_id", call["callId"] as? String)
            .putExtra("caller_name", call["callerName"] as? String).putExtra("caller_avatar", call["callerAvatar"] as? String)
            .putExtra("room_id", call["roomId"] as? String).putExtra("offer", call["offer"] as? String)
        // Events arrive on the stream's thread; the screen is started from the main thread.
        Handler(Looper.getMainLooper()).post { context.startActivity(intent) }
    }

    /**
     * A message from someone else posts a notification, unless its room is open on screen or
     * muted.
     */
    private fun notifyMessage(context: Context, data: String) {
        val event = runCatching { JsonCodec.gson.fromJson(data, MessageEvent::class.java) }.getOrNull() ?: return
        val message = event.message
        if (event.roomId.isBlank() || message.eventId.isBlank()) return
        val service = ChatService(context)
        if (service.isCurrentUser(message.sender) || service.isCurrentUser(message.senderUserId)) return
        if (ImagePreviewIntents.currentRoomId == event.roomId) return
        if (service.roomStore.cachedMuteState(event.roomId) == true) return
        NotificationChannels.scope.launch {
            MessageNotifier(message, context, event.roomId, message.body.orEmpty())()
        }
    }
}
