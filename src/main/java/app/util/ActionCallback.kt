package app.util

import android.widget.Toast
import app.chat.ui2.MessageViewHolder
import app.model.ChatMessage
import java.io.File

/**
 * Download-finished callback; kind 6 plays a voice message once its file is cached. (The list
 * callbacks of the same name live in app.ui.ActionCallback.)
 */
class ActionCallback(
    @JvmField val kind: Int,
    @JvmField val holder: MessageViewHolder,
    @JvmField val message: ChatMessage,
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        if (file != null) {
            MessageViewHolder.playAudio(holder, message, file)
            return
        }
        // Only the row still waiting for this message is reset.
        if (holder.playingEventId == message.eventId) {
            holder.releasePlayer()
            holder.playIcon.text = "▶"
            Toast.makeText(holder.itemView.context, "语音下载失败", Toast.LENGTH_SHORT).show()
        }
    }
}
