package app.util

import android.content.Context
import app.api.JsonCodec
import app.data.AuthTokenManager
import app.data.ChatService
import app.model.MessageEvent
import app.notify.EventBus
import app.notify.EventServiceManager
import app.notify.MessageNotifier
import app.notify.NotificationChannels
import app.preview.ImagePreviewIntents
import kotlinx.coroutines.launch

/**
 * Work started once when the process starts: new-message notifications are hooked to the event
 * bus, and the event stream is opened when a login is saved.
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
            }
            messageListener = listener
            EventBus.addListener(listener)
        }
        if (AuthTokenManager(app).getToken() != null) EventServiceManager.start(app)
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
