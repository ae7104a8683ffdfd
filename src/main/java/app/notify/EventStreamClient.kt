/*
 * Keeps one server-sent-event connection to the stream endpoint and reconnects with capped
 * exponential backoff. A generation counter marks the current connection: connect and stop both
 * advance it, each listener is built with its generation and token, and runIfCurrent only acts
 * when the client is not stopped and both still match. Events from a replaced or cancelled
 * connection are therefore dropped. Every state-changing method synchronizes on the instance.
 */
package app.notify

import android.os.Handler
import android.os.Looper
import app.api.ApiConfig
import app.api.HttpClientFactory
import app.data.AuthTokenManager
import app.stream.EventStreamListener
import okhttp3.Request
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources

class EventStreamClient(
    val tokenManager: AuthTokenManager,
    val onEvent: (String, String) -> Unit,
    val onConnected: () -> Unit,
    val onUnauthorized: () -> Unit
) {
    val client = HttpClientFactory.create(tokenManager, true)
    val handler = Handler(Looper.getMainLooper())
    var call: EventSource? = null
    var stopped = false
    var retryCount = 0
    var generation: Long = 0L

    @Synchronized
    fun start() {
        stopped = false
        retryCount = 0
        connect()
    }

    @Synchronized
    fun connect() {
        if (stopped) return
        val token = tokenManager.getToken() ?: return
        // Advancing the generation before cancelling the old call makes that call's late callbacks
        // fail runIfCurrent.
        val gen = ++generation
        call?.cancel()
        val base = ApiConfig.baseUrl
        // A base of "x/" or "x" both give "x/api/events/stream".
        val url = if (base.endsWith("/")) base + "api/events/stream" else base + "/api/events/stream"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .build()
        call = EventSources.createFactory(client).newEventSource(request, EventStreamListener(this, gen, token))
    }

    @Synchronized
    fun stop() {
        stopped = true
        // Also invalidates a reconnect that is already scheduled.
        generation += 1
        handler.removeCallbacksAndMessages(null)
        call?.cancel()
        call = null
    }

    // Runs the action only while this connection is still the active one.
    @Synchronized
    fun runIfCurrent(gen: Long, token: String, action: () -> Unit) {
        if (!stopped && generation == gen && tokenManager.getToken() == token) {
            action()
        }
    }

    @Synchronized
    fun scheduleReconnect() {
        if (stopped) return
        handler.removeCallbacksAndMessages(null)
        // Delay doubles per attempt from 500 ms: retry 0 gives 500, 3 gives 4000, and 6 or more
        // gives 32000, capped to 30000. retryCount is reset only by start.
        val delay = (500L * (1L shl retryCount.coerceAtMost(6))).coerceAtMost(30000L)
        retryCount += 1
        val gen = generation
        // The low nine bits of nanoTime add 0–511 ms of jitter. The posted task reconnects only if
        // no connect or stop ran in between.
        handler.postDelayed({ synchronized(this) { if (generation == gen) connect() } }, delay + (System.nanoTime() and 0x1FF))
    }
}
