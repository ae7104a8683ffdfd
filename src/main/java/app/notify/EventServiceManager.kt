/*
 * Owns at most one event stream client for the app, started only while a token exists. Stream
 * events go to EventBus, each connection runs a full room sync on the IO scope, and an
 * unauthorized response clears the token and stops the stream.
 */
package app.notify

import android.content.Context
import app.data.AuthTokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object EventServiceManager {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var job: Job? = null
    var eventStream: EventStreamClient? = null

    fun start(context: Context) {
        val app = context.applicationContext
        val tokenManager = AuthTokenManager(app)
        // Without a token, any running stream is torn down instead of started.
        if (tokenManager.getToken() == null) {
            stop()
            return
        }
        // A second start while a stream exists does nothing, so a new token takes effect only
        // after stop.
        if (eventStream != null) return
        val created = EventStreamClient(
            tokenManager = tokenManager,
            onEvent = { eventName, data ->
                EventBus.dispatch(eventName, data)
            },
            onConnected = {
                sync(scope) { SyncAllTask(app)() }
            },
            onUnauthorized = {
                sync(scope) {
                    tokenManager.clear()
                    EventServiceManager.stop()
                }
            }
        )
        eventStream = created
        created.start()
    }

    fun stop() {
        job?.cancel()
        job = null
        eventStream?.stop()
        eventStream = null
    }

    /**
     * The supervisor scope keeps one failed sync from cancelling other launched work.
     */
    private fun sync(scope: CoroutineScope, call: suspend () -> Unit) {
        scope.launch { call() }
    }
}
