/*
 * Exercises the account center, settings and global search screens against the local backend, for
 * a signed-in user who shares a direct room with a second user. The first test renames the user
 * and changes the avatar, then checks the store, the other member's room list and the Me page
 * after a pause and resume. The second test turns the sound switch off and checks the saved
 * preference, the channel of the next message notification and the switch on a fresh screen. The
 * third test covers the search field's length cap and typing delay, the three kinds of hit, and
 * the chats their clicks open.
 */
package com.cysara.changliao

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.newRoom
import com.cysara.changliao.LocalBackend.pickImage
import com.cysara.changliao.LocalBackend.uploaded
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The jobs behind the Me page's rows: account center, settings and the global search. */
@RunWith(RobolectricTestRunner::class)
class MePageJobsTest {
    /**
     * This is a getter rather than a field, so each read goes to the store of the server started
     * for the current test.
     */
    private val store get() = LocalBackend.server.store
    private lateinit var me: String
    private lateinit var bob: String
    private lateinit var room: String

    @Before
    fun login() {
        LocalBackend.start()
        me = LocalBackend.newUser("gia", "Gia")
        bob = LocalBackend.newUser("bob", "Bob")
        // This is the direct room between the second user and the signed-in user. The avatar test
        // later looks it up from the second user's side.
        room = LocalBackend.dm(bob, me)
        LocalBackend.saveLogin(me, "pw")
    }

    @After
    fun end() = LocalBackend.finish()

    private fun user(name: String) = store.findUser(name)!!
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opens the nickname dialog, types into its first EditText and confirms. It then runs the main
     * looper so whatever the click posted is processed before the caller checks.
     */
    private fun rename(account: AccountCenterActivity, name: String) {
        account.findViewById<View>(R.id.nicknameRow).performClick()
        val dialog = LocalBackend.showingDialog()
        dialog.window!!.decorView.find<EditText>()!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun accountCenterShowsTheProfileAndSavesNicknameAndAvatar() {
        // The controller is kept so the main screen can be paused and resumed after the account
        // center closes.
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        // The main screen shows a dialog on launch, and it is dismissed before the Me page is
        // used.
        LocalBackend.showingDialog().dismiss()
        val mePage = main.page(MainActivity.TAB_ME)
        mePage.findViewById<View>(R.id.meHeader).performClick()
        val account = LocalBackend.launch<AccountCenterActivity>(LocalBackend.nextStarted(main))
        val screen = account.window.decorView
        LocalBackend.waitFor { screen.text(R.id.nicknameText) == "Gia" }
        assertEquals(me, screen.text(R.id.usernameText))

        // A name of only spaces is rejected with a toast and nothing is saved. The next call, with
        // surrounding spaces, is stored and shown trimmed.
        rename(account, "   ")
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())
        rename(account, " Gigi ")
        LocalBackend.waitFor { screen.text(R.id.nicknameText) == "Gigi" }
        assertEquals("Gigi", user(me).displayName)

        account.findViewById<View>(R.id.avatarRow).performClick()
        // pickImage returns the bytes fed to the picker. They are compared below with what the
        // upload stored under the new avatar URL.
        val picture = account.pickImage()
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "头像已更新" }
        val url = user(me).avatarUrl
        assertArrayEquals(picture, uploaded(url))
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.avatarImage).visibility)
        assertEquals("Gigi", user(me).displayName)
        // The other member's room list titles the direct room with the signed-in user's nickname
        // and avatar, so both changes must reach it.
        val bobsRoom = (LocalBackend.api(bob, "GET", "api/rooms") as List<*>).map { it as Map<*, *> }.single { it["roomId"] == room }
        assertEquals(listOf("Gigi", url), listOf(bobsRoom["title"], bobsRoom["avatarUrl"]))

        account.finish()
        // The Me page is checked only after the main screen resumes, and it must then show the new
        // name and avatar.
        mainScreen.pause().resume()
        LocalBackend.waitFor { mePage.text(R.id.meName) == "Gigi" && mePage.findViewById<View>(R.id.meAvatar).visibility == View.VISIBLE }
    }

    @Test
    fun soundSwitchIsSavedAndPicksTheNextNotificationsChannel() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val settings = Robolectric.buildActivity(MeSettingsActivity::class.java).setup().get()
        val sound = settings.findViewById<CompoundButton>(R.id.notifySoundSwitch)
        assertTrue(sound.isChecked)
        sound.performClick()
        // The switch must write false under notify_sound in im_me_prefs. The default of true in
        // the read means a missing key also fails the assertion.
        assertFalse(app.getSharedPreferences("im_me_prefs", 0).getBoolean("notify_sound", true))
        val manager = app.getSystemService(NotificationManager::class.java)
        LocalBackend.send(bob, room, "quiet")
        LocalBackend.waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        // With the sound off, the message notification must use the silent channel. single() also
        // fails if more than one notification was posted.
        assertEquals("im_messages_silent", shadowOf(manager).allNotifications.single().channelId)
        val reopened = Robolectric.buildActivity(MeSettingsActivity::class.java).setup().get()
        assertFalse(reopened.findViewById<CompoundButton>(R.id.notifySoundSwitch).isChecked)
    }

    /** Runs what is due on the main looper, without moving its clock, until [done] holds or [ms] pass. */
    private fun settles(ms: Long, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time. idle() runs only tasks already due, so the delayed
        // search stays pending however long this loops.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The short sleep gives backend replies time to arrive between checks.
            Thread.sleep(10)
        }
        return false
    }

    @Test
    fun globalSearchWaitsForTypingFindsFriendsMembersAndMessagesAndOpensThem() {
        val linus = LocalBackend.newUser("linus", "Linus")
        val lina = LocalBackend.newUser("lina", "Lina")
        LocalBackend.friends(me, linus)
        // The group room is created directly in the store, owned by the second new user with the
        // signed-in user as a member. Like the other store accesses here, this runs under the
        // store's lock.
        val group = synchronized(store) { store.newRoom(false, "书友会", user(lina), listOf(user(me))).id }
        LocalBackend.send(lina, group, "linen shop at 5")
        LocalBackend.send(lina, group, "see you")
        val search = Robolectric.buildActivity(GlobalSearchActivity::class.java).setup().get()
        val input = search.findViewById<EditText>(R.id.input)
        val empty = search.findViewById<TextView>(R.id.emptyView)
        val list = search.findViewById<RecyclerView>(R.id.resultRecyclerView)

        // 101 characters go in and 100 remain, which shows the field caps input at 100.
        input.setText("长".repeat(101))
        assertEquals(100, input.text.length)
        input.setText("lin")
        // Nothing is asked before the typing pause of 350 ms has passed.
        assertFalse(settles(1000) { search.results.isNotEmpty() })
        // Until the delayed search runs, the empty view shows the searching text.
        assertEquals("正在搜索…", empty.text.toString())
        // Advancing the looper clock by exactly the pause releases the pending search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        LocalBackend.waitFor { list.childCount == 3 }
        // Each row's first two children are text views holding a title and a kind line. The
        // expected order is friend, then group member, then message.
        val texts = (0 until 3).map { i -> (list.getChildAt(i) as ViewGroup).let { r -> (0..1).map { (r.getChildAt(it) as TextView).text.toString() } } }
        // Only the message containing the query is a hit; the group's other message is not listed.
        assertEquals(listOf(listOf("Linus", "好友 · @$linus"), listOf("Lina", "群成员 · @$lina · 书友会"), listOf("Lina", "聊天记录 · linen shop at 5")), texts)
        assertEquals(View.GONE, empty.visibility)

        list.getChildAt(2).performClick()
        val chat = LocalBackend.nextStarted(search)
        assertEquals(listOf(group, "书友会"), listOf(chat.getStringExtra(ChatActivity.EXTRA_ROOM_ID), chat.getStringExtra(ChatActivity.EXTRA_TITLE)))

        // Only the keyboard's search key searches, and at once; other actions are left to the field.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The results are still the three from before, so the Done action started no new search.
        assertEquals(3, search.results.size)
        input.setText("linus")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search key searches without any clock advance. The long limit only allows time for
        // the backend's reply.
        assertTrue(settles(20_000) { search.results.size == 1 })
        LocalBackend.waitFor { list.childCount == 1 }
        list.getChildAt(0).performClick()
        val direct = LocalBackend.nextStarted(search)
        // No direct room with the friend existed before. Opening the friend hit created one with
        // exactly the two members, and the chat intent carries its id.
        val created = synchronized(store) { store.rooms.values.single { it.direct && it.members.keys == setOf(user(me).id, user(linus).id) } }
        assertEquals(listOf(created.id, "Linus"), listOf(direct.getStringExtra(ChatActivity.EXTRA_ROOM_ID), direct.getStringExtra(ChatActivity.EXTRA_TITLE)))
    }
}
