/*
 * Handles a dialog button click for one chat message: mode 0 recalls the message through a
 * coroutine job, and any other mode removes the event only from the local room store and updates
 * the list.
 */
package app.chat.ui

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.model.ChatMessage
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.launch

class DeleteMessageListener(
    private val activity: ChatActivity,
    private val message: ChatMessage,
    private val mode: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            // RecallMessageJob runs as the coroutine body in the activity's lifecycleScope, so the
            // recall is cancelled if the activity is destroyed first.
            0 -> activity.lifecycleScope.launch(block = RecallMessageJob(activity, message))

            else -> {
                val repository = activity.repository
                val roomId = activity.roomId
                val eventId = message.eventId
                // Deletes the message only from the local store of this device
                runCatching {
                    repository.roomStore.removeEvent(roomId, eventId)
                }.onSuccess {
                    // This runs only if removeEvent did not throw, so the adapter row stays when
                    // storage fails. In that case the toast shows the exception's message, or
                    // fixed text if the message is null.
                    activity.adapter.removeMessage(message.eventId)
                    Toast.makeText(activity, "已从此移动端删除", Toast.LENGTH_SHORT).show()
                }.onFailure {
                    Toast.makeText(
                        activity,
                        it.message ?: "删除失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
