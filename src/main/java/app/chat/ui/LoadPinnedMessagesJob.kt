/*
 * If the fetch succeeds, stores the room's pinned messages, goes back to the first pin and
 * redraws; a failure changes nothing.
 */
package app.chat.ui

import com.cysara.changliao.ChatActivity

suspend fun loadPinnedMessagesJob(activity: ChatActivity) {
    activity.repository.getPinnedMessages(activity.roomId).onSuccess { messages ->
        activity.pins = messages
        activity.pinIndex = 0
        activity.applyPins()
        activity.showCurrentPin()
    }
}
