/*
 * Drives a ChatActivity against LocalBackend's in-process server to check the long-press message
 * actions, the pinned bar, the mute button and the profile links. Each test seeds messages as
 * other users through LocalBackend.send or LocalBackend.api and opens the chat with open(). It
 * then picks a menu entry with menu(), answers the dialog with confirm(), and checks both the
 * chat's rows and the server's store. Where a test writes to the store directly, it does so inside
 * synchronized on the store so the write does not interleave with the server's own handling.
 * Asynchronous results are polled with LocalBackend.waitFor rather than asserted at once.
 */
package com.cysara.changliao

import android.content.ClipboardManager
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import backend.book
import com.cysara.changliao.LocalBackend.bodies
import com.cysara.changliao.LocalBackend.menu
import com.cysara.changliao.LocalBackend.row
import com.cysara.changliao.LocalBackend.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The actions on a chat's messages: copy, recall, delete here, pins, mute and opening profiles. */
@RunWith(RobolectricTestRunner::class)
class ChatMessageActionsTest : DirectChat() {
    /**
     * Logs me in with password "pw" and waits until the messages are loaded and the room profile
     * has arrived, so menus that depend on membership or ownership are built from server data;
     * roomId defaults to the inherited direct room.
     */
    private fun open(roomId: String = room): ChatActivity {
        LocalBackend.saveLogin(me, "pw")
        return LocalBackend.openChat(roomId).also { chat -> LocalBackend.waitFor { chat.messagesLoaded && chat.roomProfile != null } }
    }

    /**
     * Presses the positive button of whichever dialog LocalBackend reports as showing, so call it
     * only after an action that opens a confirmation dialog.
     */
    private fun confirm() = LocalBackend.showingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Builds the endpoint of one message in the direct room, passing both the room id and the
     * event id through LocalBackend.path; eventId must be a String for the cast to succeed.
     */
    private fun path(eventId: Any?) = "api/rooms/${LocalBackend.path(room)}/messages/${LocalBackend.path(eventId as String)}"

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        LocalBackend.send(bob, room, "copy me")
        val chat = open()
        chat.menu("copy me", "复制")
        // Reads the system clipboard back through the activity's ClipboardManager, then checks the
        // toast that confirms the copy.
        assertEquals("copy me", chat.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recallReplacesOnesOwnRecentMessageWithANoticeForBothSides() {
        LocalBackend.send(bob, room, "bob's")
        LocalBackend.send(me, room, "oops")
        LocalBackend.send(me, room, "old")
        val chat = open()
        // With no entry to choose, menu returns the offered labels, and the recall entry must not
        // be among them for Bob's message.
        assertFalse("撤回" in chat.menu("bob's", null))
        chat.menu("oops", "撤回")
        confirm()
        chat.row("你撤回了一条消息")
        assertFalse("oops" in chat.bodies())
        // On the server the recalled body is gone and a notice body follows the remaining two
        // messages, so the list stays three long; the local row at the same time shows a
        // first-person notice.
        assertEquals(listOf("bob's", "old", "撤回了一条消息"), LocalBackend.messages(room).map { it["body"] })
        // Bob, the other side, must have received a message_deleted event.
        assertTrue(LocalBackend.server.store.findUser(bob)!!.events.any { it.name == "message_deleted" })

        // The server refuses a message past two minutes, and another user's message.
        val old = LocalBackend.messages(room)[1]
        // Backdates "old" by 121 seconds, one past the two-minute window, by editing the stored
        // map in place; index 1 is "old" because the list is now bob's, old, notice.
        synchronized(LocalBackend.server.store) { (old as MutableMap<String, Any?>)["timestamp"] = System.currentTimeMillis() - 121_000 }
        chat.menu("old", "撤回")
        confirm()
        // The refusal comes back asynchronously as a toast, and the row keeps its text.
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "消息发送超过2分钟，无法撤回" }
        assertTrue("old" in chat.bodies())
        // Bob cannot delete my message even with force set: the call throws, and the count stays
        // at 3.
        assertTrue(runCatching { LocalBackend.api(bob, "DELETE", path(old["eventId"]), mapOf("force" to true)) }.isFailure)
        assertEquals(3, LocalBackend.messages(room).size)
    }

    @Test
    fun deleteRemovesTheMessageOnThisDeviceOnly() {
        LocalBackend.send(bob, room, "keep")
        LocalBackend.send(bob, room, "drop")
        val chat = open()
        chat.menu("drop", "删除")
        confirm()
        LocalBackend.waitFor { "drop" !in chat.bodies() }
        assertEquals("已从此移动端删除", ShadowToast.getTextOfLatestToast())
        // Only the local list changes; the server still holds both messages in order.
        assertEquals(listOf("keep", "drop"), LocalBackend.messages(room).map { it["body"] })
        chat.finish()
        // Reopening the chat shows the deletion was stored on this device and not only in the
        // finished activity's adapter.
        val again = LocalBackend.openChat(room)
        LocalBackend.waitFor { again.messagesLoaded }
        assertEquals(listOf("keep"), again.bodies())
    }

    @Test
    fun pinsShowInTheBarOfEveryMemberAndUnpinRemovesThem() {
        LocalBackend.send(bob, room, "first")
        LocalBackend.send(bob, room, "second")
        val chat = open()
        val bar = chat.pinnedMessagesBar
        // With no pins the bar is hidden.
        assertEquals(View.GONE, bar.visibility)
        // Bob pins the first message through the API, and the open chat must show it without
        // reloading.
        LocalBackend.api(bob, "POST", path(LocalBackend.messages(room)[0]["eventId"]) + "/pin")
        LocalBackend.waitFor { bar.visibility == View.VISIBLE && bar.text.toString() == "📌 置顶  Bob：first" }

        chat.menu("second", "置顶")
        // The bar can follow message_pins before the answer's toast shows.
        LocalBackend.waitFor { bar.text.toString() == "📌 置顶 1/2  Bob：second" && ShadowToast.getTextOfLatestToast() == "已置顶" }
        // The room's pins list holds event ids newest first, so after pinning first and then
        // second it equals the messages reversed.
        assertEquals(LocalBackend.messages(room).reversed().map { it["eventId"] }, LocalBackend.server.store.rooms.getValue(room).pins)
        assertEquals("message_pins", LocalBackend.server.store.findUser(bob)!!.events.last().name)
        // Unpinning asks for confirmation, unlike pinning.
        chat.menu("first", "取消置顶")
        confirm()
        LocalBackend.waitFor { bar.text.toString() == "📌 置顶  Bob：second" }
        assertEquals(1, LocalBackend.server.store.rooms.getValue(room).pins.size)
        // Unpinning leaves no new toast, so the latest one is still from pinning.
        assertEquals("已置顶", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun muteIsKeptByTheServer() {
        val chat = open()
        val mute = chat.findViewById<TextView>(R.id.muteButton)
        mute.performClick()
        // conversation_updated can set the button before the answer's toast shows.
        LocalBackend.waitFor { mute.text == "🔕" && ShadowToast.getTextOfLatestToast() == "已开启消息免打扰" }
        // The muted flag lives on my member record on the server, not only in the button.
        assertTrue(LocalBackend.member(room, me).muted)
        mute.performClick()
        LocalBackend.waitFor { mute.text == "🔔" }
        assertFalse(LocalBackend.member(room, me).muted)
        // Muted on another device: the chat shows the server's state.
        LocalBackend.api(me, "PUT", "api/rooms/${LocalBackend.path(room)}/preferences", mapOf("muted" to true))
        LocalBackend.waitFor { mute.text == "🔕" }
    }

    @Test
    fun senderAvatarMentionAndContactCardOpenTheProfile() {
        val cara = LocalBackend.newUser("cara", "Cara")
        // Creates a group owned by me with Bob and Cara; the POST answer is a map whose room_id
        // names the new room.
        val group = (LocalBackend.api(me, "POST", "api/rooms/group", mapOf("name" to "Team", "members" to listOf(bob, cara))) as Map<*, *>)["room_id"] as String
        LocalBackend.send(bob, group, "ask @Cara")
        // A contact-card message naming Cara, sent by Bob as raw msgtype fields.
        LocalBackend.api(bob, "POST", "api/rooms/${LocalBackend.path(group)}/messages", mapOf("msgtype" to "m.contact", "body" to "card", "contactUsername" to cara, "contactDisplayName" to "Cara"))
        // Bob has left the group since: his rows still open his card.
        LocalBackend.api(me, "DELETE", "api/rooms/${LocalBackend.path(group)}/members/$bob")
        val chat = open(group)
        // Each tap must start UserDetailActivity; nextStarted takes the next intent the chat
        // started.
        fun opened() = LocalBackend.nextStarted(chat).also { assertEquals(UserDetailActivity::class.java.name, it.component!!.className) }

        // As the group's owner I see the full profile.
        chat.row("ask @Cara").findViewById<View>(R.id.avatarText).performClick()
        val sender = opened()
        assertEquals(bob, sender.getStringExtra("username"))
        // The default is true, so the check passes only if the extra is present and false.
        assertFalse(sender.getBooleanExtra("limited_profile", true))
        // The picture that covers the initial opens the same profile.
        chat.row("ask @Cara").findViewById<View>(R.id.avatarImage).performClick()
        assertEquals(bob, opened().getStringExtra("username"))
        val text = chat.row("ask @Cara").findViewById<TextView>(R.id.contentText)
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).single().onClick(text)
        assertEquals(cara, opened().getStringExtra("username"))
        // The contact card is in the last row, Bob's card message.
        chat.rows().last().findViewById<View>(R.id.contactCard).performClick()
        assertEquals(cara, opened().getStringExtra("username"))
    }

    @Test
    fun theGroupOwnerSeesAMembersBalanceFromTheUserCard() {
        // Books 1250 into Bob's account before the group exists; the card later shows it as
        // ¥12.50, so the amount is counted in hundredths.
        synchronized(LocalBackend.server.store) { LocalBackend.server.store.book(LocalBackend.server.store.findUser(bob)!!, 1250, "期初余额") }
        val group = LocalBackend.group(me, "Team", bob)
        LocalBackend.send(bob, group, "hi all")
        val chat = open(group)
        chat.row("hi all").findViewById<View>(R.id.avatarText).performClick()
        // launch builds the activity from the intent the chat started, so the card's views can be
        // read.
        val card = LocalBackend.launch<UserDetailActivity>(LocalBackend.nextStarted(chat))
        LocalBackend.waitFor { card.findViewById<TextView>(R.id.detail_peer_balance).text.toString() == "对方余额：¥12.50" }
        val button = card.findViewById<TextView>(R.id.add_button)
        // For the owner looking at a member, the add button reads as a balance button.
        assertEquals("查看余额", button.text.toString())
        button.performClick()
        val balance = LocalBackend.launch<ChatUserBalanceActivity>(LocalBackend.nextStarted(card))
        assertEquals(listOf("Bob", "余额：¥12.50"), listOf(R.id.balance_peer_name, R.id.balance_amount).map { balance.findViewById<TextView>(it).text.toString() })
    }
}
