/*
 * Covers the event stream and the work that follows from it. LocalBackend starts before each test
 * and finishes after, except that the reconnect test also runs its own ChatServer on a free port.
 * The tests cover a refused token, reconnection after the server restarts, and catch-up through
 * syncRooms. Catch-up stores missed messages and the last pts locally. The remaining tests cover
 * the notification an incoming message posts and the links on the discovery tab. Background
 * results are polled with waitFor, and EventBus listeners are added only around the part that
 * needs them.
 */
package com.cysara.changliao

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.api.ApiConfig
import app.data.AuthTokenManager
import app.data.ChatService
import app.notify.EventBus
import app.notify.MessageNotifier
import app.model.ChatMessage
import app.notify.EventServiceManager
import backend.ChatServer
import backend.SeedUser
import backend.ServerOptions
import backend.directRoom
import backend.postMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The event stream, offline catch-up, message notifications and the discovery tab. */
@RunWith(RobolectricTestRunner::class)
class EventStreamTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun backend() = LocalBackend.start()

    @After
    fun end() = LocalBackend.finish()

    @Test
    fun refusedTokenClearsTheSession() {
        // The server has no session for this token, so starting the event service must end with
        // the token cleared and no stream left.
        AuthTokenManager(app).saveSession("no-such-token", 1L, "alice")
        EventServiceManager.start(app)
        LocalBackend.waitFor { AuthTokenManager(app).getToken() == null && EventServiceManager.eventStream == null }
    }

    @Test
    fun droppedStreamReconnectsAndDeliversAgain() {
        // Binds port 0 to get a free port number, then closes the socket, keeping only the number
        // for the server.
        val port = java.net.ServerSocket(0).use { it.localPort }
        val server = ChatServer(ServerOptions(port = port, users = listOf(SeedUser("rita", "pw"), SeedUser("sam", "pw"))))
        server.start()
        try {
            // Points the app at this server instead of LocalBackend's.
            ApiConfig.baseUrl = server.baseUrl
            LocalBackend.saveLogin("rita", "pw", server.store)
            // Stopping and starting again drops the stream's connection while the saved login
            // stays, so the app must reconnect by itself.
            server.stop()
            server.start()
            val received = mutableListOf<String>()
            val listener: (String, String) -> Unit = { type, data -> if (type == "message") received += data }
            EventBus.addListener(listener)
            val store = server.store
            val sam = store.findUser("sam")!!
            // Sent until the reconnected stream (after its back-off) delivers one.
            LocalBackend.waitFor {
                // Posted straight into the store under its lock, on each poll. Several messages
                // may therefore arrive, and only the first one received is checked.
                synchronized(store) { store.postMessage(store.directRoom(sam, store.findUser("rita")!!), sam, mapOf("body" to "back?")) }
                // Advances the main looper by 300 ms so that delayed tasks queued there, such as a
                // reconnect after back-off, can run.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
                Thread.sleep(100)
                received.isNotEmpty()
            }
            EventBus.removeListener(listener)
            assertTrue(received.first().contains("back?"))
        } finally {
            // Stops this server even when an assertion fails, so it does not outlive the test.
            server.stop()
        }
    }

    @Test
    fun catchUpSavesMissedMessagesAndDropsClearedRooms() {
        val me = LocalBackend.newUser("kim")
        val bob = LocalBackend.newUser("bob")
        val room = LocalBackend.dm(bob, me)
        LocalBackend.saveLogin(me, "pw")
        val service = ChatService(app)
        // The pts before the missed messages; it must have grown after the catch-up.
        val first = service.roomStore.getLastPts()
        // With the stream stopped, the two messages can reach the device only through syncRooms.
        EventServiceManager.stop()
        LocalBackend.send(bob, room, "while you were away")
        LocalBackend.send(bob, room, "and again")
        // syncRooms returns a Result; getOrThrow rethrows its failure so the test fails at this
        // point.
        runBlocking { service.syncRooms(false) }.getOrThrow()
        assertEquals(listOf("while you were away", "and again"), service.roomStore.loadRoom(room)!!.messages.map { it.body })
        val myEvents = LocalBackend.server.store.findUser(me)!!.events
        // The saved pts equals the number of events the server keeps for me, so catch-up ends at
        // my latest event.
        assertEquals(myEvents.size.toLong(), service.roomStore.getLastPts())
        assertTrue(service.roomStore.getLastPts() > first)
        // Both missed messages count as unread in the cached summary.
        assertEquals(2, service.roomStore.cachedSummary(room)!!.unreadCount)

        // The room id is URL-encoded to fit into the path segment.
        LocalBackend.api(me, "DELETE", "api/rooms/${java.net.URLEncoder.encode(room, "UTF-8")}/history")
        runBlocking { service.syncRooms(false) }.getOrThrow()
        // After the second sync, the local messages are gone while the summary stays with an
        // unread count of 0.
        assertNull(service.roomStore.loadRoom(room))
        assertEquals(0, service.roomStore.cachedSummary(room)!!.unreadCount)
    }

    @Test
    fun messageNotificationSoundsByDefaultAndOpensTheChat() {
        val me = LocalBackend.newUser("noa")
        val bob = LocalBackend.newUser("bob", "Bob")
        val room = LocalBackend.dm(bob, me)
        LocalBackend.saveLogin(me, "pw")
        val manager = app.getSystemService(NotificationManager::class.java)
        LocalBackend.send(bob, room, "ding")
        LocalBackend.waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        // single() requires that exactly one notification was posted for the one message.
        val loud = shadowOf(manager).allNotifications.single()
        assertEquals("im_messages", loud.channelId)
        assertEquals("ding", shadowOf(loud).contentText)
        // The notification's content intent opens ChatActivity on the room the message came from.
        val open = shadowOf(loud.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name, open.component!!.className)
        assertEquals(room, open.getStringExtra(ChatActivity.EXTRA_ROOM_ID))
    }

    @Test
    fun discoveryListsTheServersLinksAndOpensOne() {
        LocalBackend.saveLogin("alice", "alice-pw")
        val main = LocalBackend.launch<MainActivity>(Intent(app, MainActivity::class.java))
        // Switches tabs the way a tap on the bottom navigation would.
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = MainActivity.TAB_DISCOVERY
        // A lambda, so each poll looks up the fragment again; it yields null until the discovery
        // fragment and its view exist.
        val list = { main.supportFragmentManager.findFragmentByTag("tab_${MainActivity.TAB_DISCOVERY}")?.view?.findViewById<RecyclerView>(R.id.linkList) }
        LocalBackend.waitFor { (list()?.childCount ?: 0) == 2 }
        // The second of the two links is the one whose title and URL are checked.
        val row = list()!!.getChildAt(1)
        assertEquals("公告", row.findViewById<TextView>(R.id.titleText).text.toString())
        row.performClick()
        val web = LocalBackend.nextStarted(main)
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("公告", web.getStringExtra("title"))
        assertEquals("https://news.example/", web.getStringExtra("url"))
    }
}
