package com.cysara.changliao

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.api.ApiConfig
import app.chat.ui2.ConversationListFragment
import app.data.ChatService
import app.notify.EventBus
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The conversation list: rows from api/rooms, drafts, opening a chat, the long-press flags and live rows. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    private lateinit var me: String
    private lateinit var bob: String
    private lateinit var cara: String
    private lateinit var bobRoom: String
    private lateinit var team: String
    private lateinit var caraRoom: String

    /** Bob writes twice, Cara mentions me in a group, and I wrote to Cara last. */
    @Before
    fun rooms() {
        LocalBackend.start()
        me = LocalBackend.newUser("lia")
        bob = LocalBackend.newUser("bob", "Bob")
        cara = LocalBackend.newUser("cara", "Cara")
        bobRoom = LocalBackend.dm(bob, me)
        LocalBackend.send(bob, bobRoom, "hello")
        LocalBackend.send(bob, bobRoom, "are you there?")
        // The group endpoint answers with a map whose room_id is cast to String; a missing key
        // fails the setup with a cast error.
        team = (LocalBackend.api(cara, "POST", "api/rooms/group", mapOf("name" to "Team", "members" to listOf(me, bob))) as Map<*, *>)["room_id"] as String
        // The body begins with @ and my username; the Team preview later carries the mention
        // prefix because of it.
        LocalBackend.send(cara, team, "@$me look")
        caraRoom = LocalBackend.dm(me, cara)
        LocalBackend.send(me, caraRoom, "hi cara")
        LocalBackend.saveLogin(me, "pw")
    }

    @After
    fun end() = LocalBackend.finish()

    private fun openList(): MainActivity =
        LocalBackend.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))

    private fun MainActivity.list(): RecyclerView = findViewById(R.id.conversationRecyclerView)

    /**
     * Reads only attached rows, in display order, so comparing the result with a list checks both
     * which rows exist and how they are ordered.
     */
    private fun MainActivity.names(): List<String> {
        val list = list()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nameView).text.toString() }
    }

    private fun MainActivity.row(name: String): View {
        LocalBackend.waitFor { name in names() }
        return list().getChildAt(names().indexOf(name))
    }

    /** The number on the 消息 tab's unread badge; null while it is hidden. */
    private fun MainActivity.badge() = findViewById<BottomNavigationView>(R.id.bottomNav).getBadge(MainActivity.TAB_MESSAGES)?.takeIf { it.isVisible }?.number

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * getValue throws if the room or my membership is absent, so a missing membership fails the
     * test instead of yielding null.
     */
    private fun member(room: String) = LocalBackend.server.store.rooms.getValue(room).members.getValue(LocalBackend.server.store.findUser(me)!!.id)

    @Test
    fun rowsShowLastMessageUnreadMentionAndDraftThenOpenTheChat() {
        ChatService(ApplicationProvider.getApplicationContext()).roomStore.saveDraft(caraRoom, " unsent ")
        val main = openList()
        // The order is the reverse of the order in which the rooms' last messages were sent during
        // setup.
        LocalBackend.waitFor { main.names() == listOf("Cara", "Team", "Bob") }
        val bobRow = main.row("Bob")
        assertEquals("are you there?", bobRow.text(R.id.previewView))
        // 2 comes from Bob's two messages in the setup, neither of which has been read.
        assertEquals("2", bobRow.text(R.id.unreadView))
        assertEquals("[群内有人@你] Cara：@$me look", main.row("Team").text(R.id.previewView))
        assertEquals("草稿：unsent", main.row("Cara").text(R.id.previewView))
        assertEquals(View.GONE, main.row("Cara").findViewById<View>(R.id.unreadView).visibility)

        bobRow.performClick()
        val chat = LocalBackend.nextStarted(main)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(bobRoom, chat.getStringExtra(ChatActivity.EXTRA_ROOM_ID))
    }

    /**
     * Picks [item] in the long-press menu of [row], then waits for the server's conversation_updated
     * and the reload it starts (a reload asked for while one runs is dropped, so actions wait for it).
     */
    private fun MainActivity.menu(row: String, item: String) {
        val fragment = supportFragmentManager.fragments.filterIsInstance<ConversationListFragment>().single()
        // Reflection on the fragment's private field named loading; renaming that field makes this
        // helper throw NoSuchFieldException.
        val loading = ConversationListFragment::class.java.getDeclaredField("loading").apply { isAccessible = true }
        // Waits for any reload in progress to finish first, so the reload this action causes is
        // not the one that gets dropped.
        LocalBackend.waitFor { !loading.getBoolean(fragment) }
        val updated = AtomicBoolean()
        // Registered before the long press so the conversation_updated event cannot arrive before
        // anyone is listening.
        val listener: (String, String) -> Unit = { type, _ -> if (type == "conversation_updated") updated.set(true) }
        EventBus.addListener(listener)
        row(row).performLongClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // first throws if no entry has that title, which fails the test with the menu's actual
        // contents unchecked.
        val entry = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == item }
        // Calls the popup's click listener directly, as a tap on that entry would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(entry)
        LocalBackend.waitFor { updated.get() }
        EventBus.removeListener(listener)
        // The event starts a reload; waiting for loading to clear again means the next action
        // starts from an idle list.
        LocalBackend.waitFor { !loading.getBoolean(fragment) }
    }

    @Test
    fun pinMuteAndArchiveAreKeptByTheServer() {
        val main = openList()
        main.menu("Bob", "置顶")
        // Pinning Bob moves him above Cara, even though Cara's room had the newest message.
        LocalBackend.waitFor { main.names().firstOrNull() == "Bob" && member(bobRoom).pinned }
        // 3 = Bob's 2 unread + Team's 1 mention message; Cara's room adds 0.
        LocalBackend.waitFor { main.badge() == 3 }
        main.menu("Bob", "免打扰")
        LocalBackend.waitFor { member(bobRoom).muted && main.row("Bob").findViewById<View>(R.id.mutedIcon).visibility == View.VISIBLE }
        // After muting, only Team's 1 remains, so muted rooms are left out of the tab badge.
        LocalBackend.waitFor { main.badge() == 1 }

        main.menu("Team", "归档")
        // Archived rooms collapse into a single entry labelled 已归档消息 in the main list.
        LocalBackend.waitFor { "已归档消息" in main.names() && "Team" !in main.names() && member(team).archived }
        main.row("已归档消息").performClick()
        // Inside the archive view, a back row comes first, followed by the archived rooms.
        LocalBackend.waitFor { main.names() == listOf("返回全部消息", "Team") }
        main.menu("Team", "取消归档")
        main.row("返回全部消息").performClick()
        LocalBackend.waitFor { "Team" in main.names() && "已归档消息" !in main.names() }
        assertTrue(!member(team).archived)
    }

    @Test
    fun anotherUsersMessageUpdatesTheRowLive() {
        val main = openList()
        LocalBackend.waitFor { main.names().size == 3 }
        LocalBackend.send(bob, bobRoom, "still there?")
        // A message from another user changes the open row without any user action.
        LocalBackend.waitFor { main.row("Bob").text(R.id.previewView) == "still there?" }
        // Bob's unread goes from 2 to 3, so the badge becomes 3 + Team's 1 = 4.
        assertEquals("3", main.row("Bob").text(R.id.unreadView))
        LocalBackend.waitFor { main.badge() == 4 }
        assertEquals("Bob", main.names().first())
        // Two messages back to back: the badge ends at the sum the rows show.
        LocalBackend.send(bob, bobRoom, "one")
        LocalBackend.send(bob, bobRoom, "two")
        // Two more messages: Bob's unread becomes 5 and the badge 5 + 1 = 6.
        LocalBackend.waitFor { main.row("Bob").text(R.id.unreadView) == "5" }
        LocalBackend.waitFor { main.badge() == 6 }
        // Leaves time for any late update to arrive, then checks that the badge has stayed at 6
        // rather than counting a message twice.
        Thread.sleep(300)
        LocalBackend.waitFor { true }
        assertEquals(6, main.badge())
    }

    @Test
    fun failedSyncShowsTheError() {
        val main = openList()
        LocalBackend.waitFor { main.names().size == 3 }
        // The server is out of reach: the reload that a change reported on the stream starts fails.
        ApiConfig.baseUrl = "http://127.0.0.1:1/"
        LocalBackend.waitFor {
            // Repeated on each poll, so a change keeps being reported until the failed reload's
            // toast appears.
            LocalBackend.api(me, "PUT", "api/rooms/${LocalBackend.path(bobRoom)}/preferences", mapOf("pinned" to true))
            ShadowToast.getTextOfLatestToast()?.contains("127.0.0.1") == true
        }
    }
}
