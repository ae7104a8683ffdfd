package app.stream

import app.notify.EventStreamClient
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

/**
 * Hands one connection's server-sent events to its EventStreamClient. Callbacks of a connection
 * that is no longer current (another connect, a stop or a changed token) are ignored.
 */
class EventStreamListener(
    private val client: EventStreamClient,
    private val generation: Long,
    private val token: String,
) : EventSourceListener() {
    override fun onOpen(eventSource: EventSource, response: Response) {
        client.runIfCurrent(generation, token) {
            client.retryCount = 0
            client.onConnected()
        }
    }

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        client.runIfCurrent(generation, token) { client.onEvent(type ?: "message", data) }
    }

    override fun onClosed(eventSource: EventSource) {
        client.runIfCurrent(generation, token) { client.scheduleReconnect() }
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        client.runIfCurrent(generation, token) {
            if (response?.code == 401) client.onUnauthorized() else client.scheduleReconnect()
        }
    }
}
