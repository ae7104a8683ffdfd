/*
 * Forwards each named event with its raw data string to every registered listener, but first
 * decodes "message" and "message_updated" payloads to remember the newest message per room.
 */
package app.notify

import app.model.MessageEvent
import app.api.JsonCodec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

object EventBus {
    val listeners = CopyOnWriteArraySet<(String, String) -> Unit>()
    val latestByRoom = ConcurrentHashMap<String, MessageEvent>()

    fun addListener(listener: (String, String) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (String, String) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(eventName: String, data: String) {
        if (eventName == "message" || eventName == "message_updated") {
            val ev = runCatching { JsonCodec.gson.fromJson(data, MessageEvent::class.java) }.getOrNull()
            // An equal sentAt lets the incoming event win: with a stored 100, an event at 100
            // replaces it and one at 90 is dropped. Payloads that fail to decode are skipped here
            // but still reach the listeners.
            if (ev != null) latestByRoom.compute(ev.roomId) { _, prev -> when { prev == null -> ev; ev.sentAt >= prev.sentAt -> ev; else -> prev } }
        }
        listeners.forEach { it.invoke(eventName, data) }
    }
}
