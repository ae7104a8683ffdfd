/*
 * Drives the contacts flows end to end under Robolectric against LocalBackend. Before each test
 * the backend starts and two users are created; after each test it is finished. Each test seeds
 * server state through LocalBackend calls or by editing the store, logs in with saveLogin and
 * launches a screen. It then polls views with waitFor until they show the expected text, and
 * finally checks what the server kept. The RecyclerView helpers read row texts by view id, so rows
 * are found by label rather than by position.
 */
package com.cysara.changliao

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.model.UserCard
import backend.remark
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Contacts: the friend list and its direct chats, accepting friend requests, and a friend's remark. */
@RunWith(RobolectricTestRunner::class)
class ContactJobsTest {
    /**
     * A getter, so every use reads whatever LocalBackend.server is at that moment instead of a
     * value captured at construction.
     */
    private val store get() = LocalBackend.server.store
    private lateinit var me: String
    private lateinit var bob: String

    @Before
    fun users() {
        LocalBackend.start()
        me = LocalBackend.newUser("lin")
        bob = LocalBackend.newUser("bob", "Bob")
    }

    @After
    fun end() = LocalBackend.finish()

    private fun openMain(): MainActivity =
        LocalBackend.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))

    /**
     * Covers only rows currently attached as children, that is, what the RecyclerView has laid
     * out, not every adapter item.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun RecyclerView.row(id: Int, text: String): View {
        // Polls until some row shows the text, then returns the first matching child; if two rows
        // share a label, the later one can never be returned.
        LocalBackend.waitFor { text in texts(id) }
        return getChildAt(texts(id).indexOf(text))
    }

    @Test
    fun contactsListFriendsAndOpenTheSameDirectChatEachTime() {
        val cara = LocalBackend.newUser("cara", "Cara")
        // Taken before any friendship exists; the check after the two friends() calls requires
        // that adding friends changes this version value.
        val version = LocalBackend.api(me, "GET", "api/friends/version")
        LocalBackend.friends(me, bob)
        LocalBackend.friends(me, cara)
        assertNotEquals(version, LocalBackend.api(me, "GET", "api/friends/version"))
        // Edited directly in the store after the friendship exists, so the list must show Cara
        // with the cancelled suffix instead of dropping her.
        store.findUser(cara)!!.accountCancelled = true
        LocalBackend.saveLogin(me, "pw")
        val main = openMain()
        val list = main.page(MainActivity.TAB_CONTACTS).findViewById<RecyclerView>(R.id.contactList)
        // Bob comes first and Cara second, with the suffix appended straight after her display
        // name.
        LocalBackend.waitFor { list.texts(R.id.title) == listOf("Bob", "Cara（已销号）") }

        // Opens Bob's chat twice; both clicks must start ChatActivity with the same room id, so a
        // repeat open reuses the direct room.
        val rooms = List(2) {
            list.row(R.id.title, "Bob").performClick()
            LocalBackend.nextStarted(main).getStringExtra(ChatActivity.EXTRA_ROOM_ID)
        }
        assertEquals(listOf(LocalBackend.dm(bob, me), LocalBackend.dm(bob, me)), rooms)

        list.row(R.id.title, "Cara（已销号）").performClick()
        assertEquals("该账号已销号，无法发起会话", ShadowToast.getTextOfLatestToast())
        // A cancelled contact gets only the toast; no activity is started.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun acceptingARequestMakesFriendsAndUpdatesTheListAndBadge() {
        val cara = LocalBackend.newUser("cara", "Cara")
        // Bob's request exists before login, so the 我 tab's badge should read 1 on its first load.
        LocalBackend.api(bob, "POST", "api/friends", mapOf("username" to me))
        LocalBackend.saveLogin(me, "pw")
        val main = openMain()
        val mePage = main.page(MainActivity.TAB_ME)
        val badge = mePage.findViewById<TextView>(R.id.friendRequestBadge)
        LocalBackend.waitFor { badge.visibility == View.VISIBLE && badge.text.toString() == "1" }
        mePage.findViewById<View>(R.id.rowFriendRequests).performClick()
        val requests = LocalBackend.launch<FriendRequestsActivity>(LocalBackend.nextStarted(main))
        val list = requests.findViewById<RecyclerView>(R.id.requestRecyclerView)
        LocalBackend.waitFor { list.texts(R.id.nameText) == listOf("Bob") }
        // The id column shows the sender's code from the store, not the username.
        assertEquals(store.findUser(bob)!!.code, list.getChildAt(0).findViewById<TextView>(R.id.idText).text.toString())

        // A request that comes meanwhile shows on the open list and the badge.
        LocalBackend.api(cara, "POST", "api/friends", mapOf("username" to me))
        LocalBackend.waitFor { list.texts(R.id.nameText) == listOf("Bob", "Cara") && badge.text.toString() == "2" }

        assertEquals("同意", list.row(R.id.nameText, "Bob").findViewById<TextView>(R.id.acceptButton).text.toString())
        list.row(R.id.nameText, "Bob").findViewById<View>(R.id.acceptButton).performClick()
        // The list's reload by friend_accepted can come before the answer's toast.
        LocalBackend.waitFor { list.texts(R.id.nameText) == listOf("Cara") && badge.text.toString() == "1" && ShadowToast.getTextOfLatestToast() == "已同意" }
        // The accept is checked from Bob's side too: his friend list now holds exactly one
        // username, mine.
        assertEquals(listOf(me), (LocalBackend.api(bob, "GET", "api/friends") as List<*>).map { (it as Map<*, *>)["username"] })
        val contacts = main.page(MainActivity.TAB_CONTACTS).findViewById<RecyclerView>(R.id.contactList)
        // The contacts tab of the already open MainActivity updates without being reopened.
        LocalBackend.waitFor { contacts.texts(R.id.title) == listOf("Bob") }
    }

    @Test
    fun aRemarkShowsInContactsAndTheConversationTitleForThisUserOnly() {
        LocalBackend.friends(me, bob)
        // Bob's message makes a conversation row named Bob, so the remark can later be seen
        // replacing that title.
        LocalBackend.send(bob, LocalBackend.dm(bob, me), "hi")
        LocalBackend.saveLogin(me, "pw")
        val main = openMain()
        val conversations = main.findViewById<RecyclerView>(R.id.conversationRecyclerView)
        conversations.row(R.id.nameView, "Bob")
        val bobUser = store.findUser(bob)!!
        // The card is built from the store's fields for Bob; 0x0C is passed as it stands.
        val profile = UserCard(bobUser.id, bobUser.code, bob, "", "Bob", null, false)
        // As the chat screen opens a member's card.
        val card = LocalBackend.launch<UserDetailActivity>(androidx.media3.common.DefaultCallbacks.userDetailIntent(ApplicationProvider.getApplicationContext(), profile, bob, false, false, 0x0C))
        val menu = card.findViewById<MaterialToolbar>(R.id.top_app_bar).menu
        // Runs the first toolbar menu item; the test then expects it to have opened a dialog with
        // a text field.
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        val dialog = LocalBackend.showingDialog()
        // The spaces around the name are deliberate: the card and the store must both hold "老鲍",
        // so the remark is trimmed before it is saved.
        dialog.window!!.decorView.find<EditText>()!!.setText(" 老鲍 ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        LocalBackend.waitFor { card.findViewById<TextView>(R.id.detail_name).text.toString() == "老鲍" }
        assertEquals("备注已保存", ShadowToast.getTextOfLatestToast())
        // The stored remark is looked up by the pair (viewer, friend), so it belongs to me alone.
        assertEquals("老鲍", store.remark(store.findUser(me)!!, bobUser))

        // The open conversation list hears friend_updated.
        conversations.row(R.id.nameView, "老鲍")
        main.page(MainActivity.TAB_CONTACTS).findViewById<RecyclerView>(R.id.contactList).row(R.id.title, "老鲍")
        // Bob's own single room is still named by my username, which shows the remark changes
        // nothing for the other user.
        val bobsRooms = LocalBackend.api(bob, "GET", "api/rooms") as List<*>
        assertEquals(me, (bobsRooms.single() as Map<*, *>)["name"])
    }
}
