/*
 * Checks ChatActivity's message list against LocalBackend's server: the first load and paging,
 * live events pushed by the server, keyboard sends with pending and failed states, replies and
 * mentions. Some tests hold the store's lock to keep the server from answering while they look at
 * the chat's interim state, such as the loading skeleton or a row still being sent, then release
 * it to let the answer through. Server events come either from API calls as another user or from
 * emitting straight into the store, and waitFor polls until the chat reflects them. Small
 * extension helpers read the input, the toolbar title and a row's receipt tint.
 */
package com.cysara.changliao

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.cysara.changliao.LocalBackend.bodies
import com.cysara.changliao.LocalBackend.menu
import com.cysara.changliao.LocalBackend.row
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The chat room: opening it, live updates, sending text, replies, mentions and retries. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomTest : DirectChat() {
    @Test
    fun opensAtTheFirstUnreadMessageLoadsOlderPagesAndMarksTheRoomRead() {
        // Sixty messages m1 to m60; index 55 is m56, the first one after the read mark set at
        // index 54 (m55).
        for (i in 1..60) LocalBackend.send(bob, room, "m$i")
        val firstUnread = LocalBackend.messages(room)[55]["eventId"] as String
        LocalBackend.api(me, "POST", "api/rooms/${LocalBackend.path(room)}/read", mapOf("eventId" to LocalBackend.messages(room)[54]["eventId"]))
        LocalBackend.saveLogin(me, "pw")
        // While the server has not answered, the skeleton shows.
        val chat = synchronized(LocalBackend.server.store) {
            // The 5 and firstUnread passed to openChat match the read mark above: five messages
            // after m55, starting at m56.
            LocalBackend.openChat(room, 5, firstUnread).also { assertEquals(View.VISIBLE, it.messageSkeleton.visibility) }
        }
        LocalBackend.waitFor { "m56" in chat.bodies() }
        assertEquals(View.GONE, chat.messageSkeleton.visibility)
        // The first page reaches back to m31, so it holds 30 messages, while the list is
        // positioned at m56 and neither end is on screen.
        assertEquals("m31", chat.adapter.messages.first().body)
        // The list stands at the first unread message; reading to the end tells Bob.
        assertTrue("m31" !in chat.bodies() && "m60" !in chat.bodies())
        // readSeq stays at 55 until the end is scrolled into view.
        assertEquals(55L, LocalBackend.member(room, me).readSeq)
        chat.messageRecyclerView.scrollBy(0, 10_000)
        // Scrolling to the bottom moves my read mark to 60, the last message, and Bob gets a
        // receipt event.
        LocalBackend.waitFor { LocalBackend.member(room, me).readSeq == 60L }
        assertEquals("receipt", LocalBackend.server.store.findUser(bob)!!.events.last().name)

        // Scrolling far up pages in the older 30 until all 60 are loaded, in send order.
        chat.messageRecyclerView.scrollBy(0, -100_000)
        LocalBackend.waitFor { chat.adapter.messages.size == 60 }
        assertEquals((1..60).map { "m$it" }, chat.adapter.messages.map { it.body })
    }

    private fun ChatActivity.input(): EditText = findViewById(R.id.messageInput)

    private fun ChatActivity.title() = findViewById<MaterialToolbar>(R.id.chatToolbar).title.toString()

    /**
     * True when the row's status icon is tinted with the read-receipt color; the row must have a
     * status icon with a tint list set.
     */
    private fun ChatActivity.isRead(body: String) =
        row(body).findViewById<ImageView>(R.id.statusIcon).imageTintList!!.defaultColor == getColor(R.color.chat_receipt_read)

    @Test
    fun anotherMembersMessagesEditsRecallsReceiptsAndClearedHistoryShowAtOnce() {
        LocalBackend.send(me, room, "mine")
        LocalBackend.saveLogin(me, "pw")
        val chat = LocalBackend.openChat(room)
        LocalBackend.waitFor { chat.title() == "Bob" }
        // Bob has not read my message yet.
        assertFalse(chat.isRead("mine"))
        LocalBackend.api(bob, "POST", "api/rooms/${LocalBackend.path(room)}/read", emptyMap<String, Any>())
        LocalBackend.waitFor { chat.isRead("mine") }
        LocalBackend.send(bob, room, "hi")
        chat.row("hi")

        val hi = LocalBackend.messages(room).last()
        // Emitted straight from the store to me alone, so the chat is tested on a message_updated
        // event; the edited body replaces the row's text.
        LocalBackend.server.store.emit(listOf(LocalBackend.server.store.findUser(me)!!.id), "message_updated", mapOf("roomId" to room, "message" to hi + ("body" to "hi!")))
        chat.row("hi!")
        // Bob recalls his own message with force, and the row turns into a notice naming Bob.
        LocalBackend.api(bob, "DELETE", "api/rooms/${LocalBackend.path(room)}/messages/${LocalBackend.path(hi["eventId"] as String)}", mapOf("force" to true))
        chat.row("Bob撤回了一条消息")
        assertFalse("hi!" in chat.bodies())

        // Bob's new name, and the history cleared on my other device.
        LocalBackend.server.store.updateProfile(LocalBackend.server.store.findUser(bob)!!, "Bobby", null)
        // A preferences write for me follows the rename, and the title is then awaited until it
        // shows Bobby.
        LocalBackend.api(me, "PUT", "api/rooms/${LocalBackend.path(room)}/preferences", mapOf("muted" to false))
        LocalBackend.waitFor { chat.title() == "Bobby" }
        LocalBackend.api(me, "DELETE", "api/rooms/${LocalBackend.path(room)}/history")
        // Clearing the history through the API empties the open chat's adapter.
        LocalBackend.waitFor { chat.adapter.itemCount == 0 }
    }

    @Test
    fun imeSendShowsSendingThenSentAndAFailedSendIsRetriedByATap() {
        LocalBackend.saveLogin(me, "pw")
        val chat = LocalBackend.openChat(room)
        LocalBackend.waitFor { chat.messagesLoaded }
        // A blank input sent from the keyboard must not create a message; the later check for
        // exactly one server message depends on that.
        chat.input().setText("  ")
        chat.input().onEditorAction(EditorInfo.IME_ACTION_SEND)
        chat.input().setText("hello bob")
        // While the server has not answered, the row shows it is being sent, under my own initial.
        val sending = synchronized(LocalBackend.server.store) {
            chat.input().onEditorAction(EditorInfo.IME_ACTION_SEND)
            chat.row("hello bob")
        }
        assertEquals(View.VISIBLE, sending.findViewById<View>(R.id.localStateView).visibility)
        // The pending row already carries my own initial, M.
        assertEquals("M", sending.findViewById<TextView>(R.id.avatarText).text.toString())
        LocalBackend.waitFor { chat.row("hello bob").findViewById<View>(R.id.localStateView).visibility == View.GONE }
        assertEquals(listOf("hello bob"), LocalBackend.messages(room).map { it["body"] })
        // Bob's latest event is the new message.
        assertEquals("message", LocalBackend.server.store.findUser(bob)!!.events.last().name)

        // While the server no longer counts me a member, the send fails; tapping it sends again.
        val members = LocalBackend.server.store.rooms.getValue(room).members
        val mine = synchronized(LocalBackend.server.store) { members.remove(LocalBackend.server.store.findUser(me)!!.id)!! }
        chat.input().setText("again")
        chat.input().onEditorAction(EditorInfo.IME_ACTION_SEND)
        LocalBackend.waitFor { chat.row("again").findViewById<TextView>(R.id.localStateText).text == "⚠ 发送失败，点击重试" }
        // The server's error text shows as a toast, while the row keeps its failed state and my
        // initial.
        assertEquals("会话不存在", ShadowToast.getTextOfLatestToast())
        assertEquals("M", chat.row("again").findViewById<TextView>(R.id.avatarText).text.toString())
        // Putting the same record back under its userId lets the retry succeed.
        synchronized(LocalBackend.server.store) { members[mine.userId] = mine }
        // Tapping the failed state resends; the server then holds two messages and the row's state
        // view hides.
        chat.row("again").findViewById<View>(R.id.localStateView).performClick()
        LocalBackend.waitFor { LocalBackend.messages(room).size == 2 }
        LocalBackend.waitFor { chat.row("again").findViewById<View>(R.id.localStateView).visibility == View.GONE }
        assertEquals(listOf("hello bob", "again"), chat.bodies())
    }

    @Test
    fun aReplyCarriesTheQuoteAndTappingItJumpsToTheOriginal() {
        LocalBackend.send(bob, room, "original")
        for (i in 1..12) LocalBackend.send(bob, room, "later $i")
        LocalBackend.saveLogin(me, "pw")
        val chat = LocalBackend.openChat(room)
        LocalBackend.waitFor { chat.messagesLoaded }
        // Scrolls to the oldest message so its row exists for the menu, since among 13 messages it
        // may otherwise be off screen.
        chat.messageRecyclerView.scrollToPosition(0)
        chat.menu("original", "回复")
        // (The quote bar of the input; the rows have views of the same id.)
        val replyBar = chat.findViewById<View>(R.id.replyPreviewText).parent as View
        assertEquals(View.VISIBLE, replyBar.visibility)
        assertEquals("回复 Bob：original", chat.findViewById<TextView>(R.id.replyPreviewText).text.toString())
        chat.input().setText("answer")
        chat.findViewById<View>(R.id.sendButton).performClick()
        // Thirteen seeded messages plus the answer make 14.
        LocalBackend.waitFor { LocalBackend.messages(room).size == 14 }
        // The answer's replyToEventId is the event id of the original at index 0.
        assertEquals(LocalBackend.messages(room)[0]["eventId"], LocalBackend.messages(room).last()["replyToEventId"])
        // The quote bar of the input closes after sending.
        assertEquals(View.GONE, replyBar.visibility)

        val quote = chat.row("answer").findViewById<TextView>(R.id.replyBarText)
        assertEquals("original", quote.text.toString())
        // The quote is inside the answer's row, while the original itself is scrolled out of view.
        assertFalse("original" in chat.bodies())
        // Tapping the quote scrolls back until the original's row is shown.
        chat.row("answer").findViewById<View>(R.id.quoteBar).performClick()
        LocalBackend.waitFor { "original" in chat.bodies() }
    }

    @Test
    fun atOpensTheMemberPickerAndTheMentionReachesTheMentionedMember() {
        val cara = LocalBackend.newUser("cara", "Cara")
        val group = (LocalBackend.api(me, "POST", "api/rooms/group", mapOf("name" to "Team", "members" to listOf(bob, cara))) as Map<*, *>)["room_id"] as String
        LocalBackend.saveLogin(me, "pw")
        val chat = LocalBackend.openChat(group)
        LocalBackend.waitFor { chat.roomProfile != null }
        // Typing @ at the start of the input starts the member picker.
        chat.input().text.insert(0, "@")
        val pickerIntent = LocalBackend.nextStarted(chat)
        val picker = LocalBackend.launch<MentionPickerActivity>(pickerIntent)
        // Walks the picker's views by position: the content's first child, then its second child,
        // the ScrollView, whose first child holds one row per choice; a change to the picker's
        // layout breaks these casts.
        val list = (picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ScrollView
        val rows = list.getChildAt(0) as ViewGroup
        // The owner may mention everyone; I am not offered.
        LocalBackend.waitFor { rows.childCount == 3 }
        // Each row's second child is its name; the first name is empty, the entry the owner may
        // use for everyone.
        val names = (0 until 3).map { ((rows.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString() }
        assertEquals(listOf("", "Bob", "Cara"), names)
        // Choosing Cara returns her display name and username as name and token.
        rows.getChildAt(2).performClick()
        val result = shadowOf(picker)
        assertEquals("Cara", result.resultIntent.getStringExtra("name"))
        assertEquals(cara, result.resultIntent.getStringExtra("token"))
        // receiveResult hands the picker's result back to the chat, which replaces the typed @
        // with the name and a space.
        shadowOf(chat).receiveResult(pickerIntent, Activity.RESULT_OK, result.resultIntent)
        assertEquals("@Cara ", chat.input().text.toString())

        chat.input().append("lunch?")
        chat.input().onEditorAction(EditorInfo.IME_ACTION_SEND)
        LocalBackend.waitFor { LocalBackend.messages(group).isNotEmpty() }
        assertEquals("@Cara lunch?", LocalBackend.messages(group)[0]["body"])
        // Reads a user's room list and picks the group's entry; mentioned is set for Cara and not
        // for Bob.
        fun mentioned(user: String) = (LocalBackend.api(user, "GET", "api/rooms") as List<*>).map { it as Map<*, *> }.single { it["roomId"] == group }["mentioned"]
        assertEquals(true, mentioned(cara))
        assertEquals(false, mentioned(bob))
    }
}
