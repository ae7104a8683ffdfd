/*
 * Tests the meeting list, creating and hosting, joining from a chat invite card, minimizing to a
 * floating window, and leaving or ending, all against the local backend. The meeting screen's
 * WebView is driven through its WebViewClient and its registered bridge object. The answers to
 * bridge requests are read from the last script evaluated in that WebView. The meeting service's
 * notification is read by building the service from the intent the app started. Each test destroys
 * the static meeting window afterwards so no meeting carries over.
 */
package com.cysara.changliao

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.chat.ui.MeetingWindow
import app.chat.ui.WebBridge
import com.google.android.material.appbar.MaterialToolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * Meetings: my list, create and host, join from an invite card, minimize and return, leave or end.
 * The meeting page does not run under Robolectric; its part is played through its MeetingNative
 * bridge, as the page calls it.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingJobsTest {
    /**
     * The application context, used for intents, permission grants and system services.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = LocalBackend.server.store

    @Before
    fun backend() {
        LocalBackend.start()
        // Notification permission is granted before each test, because the meeting service posts a
        // notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun leaveMeeting() {
        // The meeting window is held as a static instance that can outlive its activity, so it is
        // destroyed here before the backend stops.
        MeetingWindow.instance?.destroy()
        LocalBackend.finish()
    }

    /**
     * Finds the first stored meeting for the room, under the store's lock. first throws if there
     * is none.
     */
    private fun stored(roomId: String) = synchronized(store) { store.meetings.first { it["roomId"] == roomId } }

    /**
     * Hosts a new meeting as [user]. The reply map carries the roomId and meetingId that later
     * calls read.
     */
    private fun host(user: String) = LocalBackend.api(user, "POST", "api/meetings") as Map<*, *>

    private fun meetingList(): MeetingListActivity = LocalBackend.launch(Intent(app, MeetingListActivity::class.java))

    private fun MeetingListActivity.menu(position: Int) {
        val menu = findViewById<MaterialToolbar>(R.id.toolbar).menu as MenuBuilder
        // Runs the toolbar item at [position] as if it were chosen. Position 0 creates a meeting,
        // and position 1 reloads the list, as the first test shows.
        menu.performItemAction(menu.getItem(position), 0)
    }

    /** Each row as "title status" (the time left out). */
    private fun MeetingListActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.meetingListView)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            // The preview is split on " · " and only the first part is kept, so a preview of
            // status, separator and time yields just the status.
            it.findViewById<TextView>(R.id.nameView).text.toString() + " " + it.findViewById<TextView>(R.id.previewView).text.split(" · ")[0]
        }
    }

    /** The meeting screen with its page loaded. */
    private fun openMeeting(intent: Intent): MeetingActivity = LocalBackend.launch<MeetingActivity>(intent).also { it.pageStarted() }

    /** [me] signs in and hosts a new meeting on its screen; its roomId and the screen. */
    private fun hostSignedIn(me: String): Pair<String, MeetingActivity> {
        LocalBackend.saveLogin(me, "pw")
        val meeting = host(me)
        val roomId = meeting["roomId"] as String
        return roomId to openMeeting(MeetingActivity.createIntent(app, roomId, meeting["meetingId"] as String, true))
    }

    /** What the WebView reports when the page it was given starts. */
    private fun MeetingActivity.pageStarted() = page.webViewClient.onPageStarted(session!!.webView, page.lastLoadedUrl, null)

    /**
     * This is a shadow of the session's WebView. The session must be non-null, meaning the screen
     * already has a meeting window.
     */
    private val MeetingActivity.page get() = shadowOf(session!!.webView)
    /**
     * The bridge object registered on the WebView under the name MeetingNative.
     */
    private val MeetingActivity.bridge get() = page.getJavascriptInterface("MeetingNative") as WebBridge

    /** The script that handed the page the answer to its request [id]. */
    private fun MeetingActivity.answer(id: String): String {
        // Answers arrive as scripts calling meetingNativeResponse with the request id first. The
        // test waits until the latest script names this id, since any later script replaces it.
        LocalBackend.waitFor { page.lastEvaluatedJavascript.orEmpty().contains("meetingNativeResponse($id,") }
        return page.lastEvaluatedJavascript
    }

    private fun MeetingActivity.leaveDialogItem(position: Int) {
        // A back press opens the leave dialog rather than leaving. In these tests, item 0
        // minimizes and item 1 hands over to the page's own leave button.
        onBackPressedDispatcher.onBackPressed()
        val items: ListView = LocalBackend.showingDialog().listView
        items.performItemClick(items.getChildAt(position), position, position.toLong())
    }

    /** The ongoing notification of the background service the meeting started. */
    private fun serviceNotification(): android.app.Notification {
        val started = shadowOf(app).nextStartedService
        assertEquals(MeetingService::class.java.name, started.component!!.className)
        // The service is built from the started intent and given a start command, after which its
        // foreground notification is read.
        val service = Robolectric.buildService(MeetingService::class.java, started).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification
    }

    @Test
    fun listShowsMyMeetingsAndCreateWaitsForTheLoad() {
        val me = LocalBackend.newUser("mona")
        val other = LocalBackend.newUser("otto", "Otto")
        host(me)
        val joined = host(other)["roomId"] as String
        LocalBackend.api(me, "POST", "api/rooms/$joined/meeting", mapOf("action" to "join"))
        host(other)
        LocalBackend.saveLogin(me, "pw")

        // While the server has not answered, "发起会议" stays off.
        val screen = synchronized(store) { meetingList().also { assertFalse(it.create.isEnabled) } }
        LocalBackend.waitFor { screen.create.isEnabled }
        // The other user's second meeting, which this user never joined, is not listed. A host
        // without a nickname appears by username.
        assertEquals(listOf("${me}的会议 进行中", "Otto的会议 进行中"), screen.rows())

        host(me)
        screen.menu(1)
        // After another meeting is hosted, the reload must show three rows.
        LocalBackend.waitFor { screen.rows().size == 3 }
    }

    @Test
    fun createOpensTheNewMeetingAndPlusReturnsToIt() {
        val me = LocalBackend.newUser("hana")
        LocalBackend.saveLogin(me, "pw")
        val list = meetingList()
        LocalBackend.waitFor { list.create.isEnabled }
        list.menu(0)
        val intent = LocalBackend.nextStarted(list)
        val roomId = intent.getStringExtra("roomId")!!
        // The intent carries the new roomId, and the stored meeting for that room must name the
        // signed-in user as host.
        assertEquals(me, stored(roomId)["host"])
        assertEquals(stored(roomId)["meetingId"], intent.getStringExtra("meetingId"))
        assertTrue(intent.getBooleanExtra("creationEntry", false))
        openMeeting(intent)

        // "+" 4 while this meeting runs goes back to it instead of making a second one.
        val main = LocalBackend.launch<MainActivity>(Intent(app, MainActivity::class.java))
        main.findViewById<View>(R.id.addButton).performClick()
        val items = shadowOf(main.application).latestPopupWindow.contentView as ListView
        items.performItemClick(items.getChildAt(3), 3, 3)
        assertEquals(roomId, LocalBackend.nextStarted(main).getStringExtra("roomId"))
        assertEquals("请先结束或离开当前会议", ShadowToast.getTextOfLatestToast())
        assertEquals(1, synchronized(store) { store.meetings.count { it["host"] == me } })
    }

    @Test
    fun inviteCardJoinsThroughTheBridgeAndStartsTheService() {
        val me = LocalBackend.newUser("ivy")
        val boss = LocalBackend.newUser("boss", "Boss")
        val meeting = host(boss)
        val roomId = meeting["roomId"] as String
        val dm = LocalBackend.dm(boss, me)
        // The invite's third line is a meeting link holding roomId and meetingId. The chat shows
        // the message as a card whose text begins with the title lines.
        LocalBackend.send(boss, dm, "会议邀请：周会\n开会时间：即刻开始\nchangliao://meeting/$roomId/${meeting["meetingId"]}")
        LocalBackend.saveLogin(me, "pw")
        val chat = LocalBackend.launch<ChatActivity>(ChatActivity.createIntent(app, dm, "Boss", 0, null))
        val messages = chat.findViewById<RecyclerView>(R.id.messageRecyclerView)
        var card: TextView? = null
        LocalBackend.waitFor {
            // Rows are searched again on each poll, because the card appears only once messages
            // load. Rows without a content text view are skipped.
            card = (0 until messages.childCount).mapNotNull { messages.getChildAt(it).findViewById<TextView>(R.id.contentText) }
                .firstOrNull { it.text.startsWith("会议邀请\n周会") }
            card != null
        }
        card!!.performClick()
        val intent = LocalBackend.nextStarted(chat)
        assertEquals(meeting["meetingId"], intent.getStringExtra("meetingId"))

        // Requests are served only once the meeting page itself is showing.
        val screen = LocalBackend.launch<MeetingActivity>(intent)
        screen.bridge.request("1", "join", "{}")
        // Before the page has started, the bridge refuses the join with an error answer that
        // echoes the request id.
        assertTrue(screen.answer("1").endsWith("(1, false, {\"error\":\"请求来源无效\"})"))
        screen.pageStarted()
        screen.bridge.request("2", "join", "{}")
        assertTrue(screen.answer("2").contains("(2, true, {\"roomId\":\"$roomId\""))
        assertTrue(screen.answer("2").contains("\"isHost\":false"))
        // The join added the signed-in user's id to the stored meeting's joined set.
        assertTrue(store.findUser(me)!!.id in stored(roomId)["joined"] as Set<*>)

        // joined() switches audio to communication mode and starts the meeting service with its
        // ongoing notification.
        screen.bridge.joined()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, app.getSystemService(AudioManager::class.java).mode)
        assertEquals("正在参会 · 点击返回会议", shadowOf(serviceNotification()).contentText)
    }

    @Test
    fun minimizedMeetingKeepsRunningAndTheOrbOrNotificationReturns() {
        val me = LocalBackend.newUser("mia")
        val (roomId, screen) = hostSignedIn(me)
        screen.bridge.minimize()
        // Minimizing before joined() is refused with a toast, and the screen stays.
        assertEquals("请先进入会议", ShadowToast.getTextOfLatestToast())

        screen.bridge.joined()
        // Overlay permission is allowed, so minimizing shows a floating orb instead of only
        // closing the screen.
        ShadowSettings.setCanDrawOverlays(true)
        screen.leaveDialogItem(0)
        val window = MeetingWindow.instance!!
        val orb = window.overlay!!
        assertTrue(screen.isFinishing)
        // The activity finishes but the meeting window lives on, and the service notification's
        // intent leads back to this room.
        assertFalse(window.destroyed)
        assertEquals(roomId, shadowOf(serviceNotification().contentIntent).savedIntent.getStringExtra("roomId"))

        orb.performClick()
        // Clicking the orb starts the meeting screen again. The relaunched screen reuses the same
        // window, the orb is removed, and the WebView moves into the new content view.
        val again = LocalBackend.launch<MeetingActivity>(LocalBackend.nextStarted(screen))
        assertSame(window, again.session)
        assertNull(window.overlay)
        assertSame(again.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0), window.webView.parent)
    }

    @Test
    fun endingRestoresAudioStopsTheServiceAndTheListShowsIt() {
        val me = LocalBackend.newUser("eve")
        val (roomId, screen) = hostSignedIn(me)
        screen.bridge.request("1", "join", "{}")
        // Waiting for the answer makes sure the join is recorded before joined() is reported.
        screen.answer("1")
        screen.bridge.joined()

        // "退出 / 结束会议" hands over to the page's own leave button; the host's page then ends the meeting.
        screen.leaveDialogItem(1)
        // The second item only evaluates a script that clicks the page's leave button. Ending is
        // then requested by the page as the host.
        assertEquals("document.getElementById('leave').click()", screen.page.lastEvaluatedJavascript)
        screen.bridge.request("2", "end", "{}")
        assertTrue(screen.answer("2").contains("\"ended\":true"))
        assertEquals(true, stored(roomId)["ended"])
        screen.bridge.request("3", "join", "{}")
        // Once the meeting has ended, a join is refused with the ended error.
        assertTrue(screen.answer("3").endsWith("(3, false, {\"error\":\"会议已结束\"})"))

        screen.bridge.ended()
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager::class.java).mode)
        assertEquals(MeetingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // ended() restores audio and stops the service but leaves the screen open. Only close()
        // finishes it and clears the window instance.
        assertFalse(screen.isFinishing)
        screen.bridge.close()
        assertTrue(screen.isFinishing)
        assertNull(MeetingWindow.instance)

        val list = meetingList()
        LocalBackend.waitFor { list.rows().isNotEmpty() }
        // The ended meeting stays in the list with an ended status, and tapping it shows the ended
        // toast instead of opening it.
        assertEquals(listOf("${me}的会议 已结束"), list.rows())
        list.findViewById<RecyclerView>(R.id.meetingListView).getChildAt(0).performClick()
        assertEquals("会议已结束", ShadowToast.getTextOfLatestToast())
    }
}
