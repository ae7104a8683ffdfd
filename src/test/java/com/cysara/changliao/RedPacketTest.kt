/*
 * Tests the wallet's payment password and red packets in a group chat against LocalBackend. Each
 * test starts the backend with three users and a group that one of them creates with the other
 * two, then saves that user's login. The helpers fund users and set their PIN in the store and
 * through the API, open the chat and its screens lazily, and press keypad keys. They can also send
 * or claim packets the way another device would. Assertions check the screens, the wallet balances
 * in cents, the stored packet and message, and the events each member receives.
 */
package com.cysara.changliao

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.book
import backend.wallet
import com.cysara.changliao.LocalBackend.rowAt
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The payment password, sending red packets with the PIN keypad, and opening and claiming them. */
@RunWith(RobolectricTestRunner::class)
class RedPacketTest {
    private lateinit var me: String
    private lateinit var bob: String
    private lateinit var cara: String
    private lateinit var group: String
    private val store get() = LocalBackend.server.store

    @Before
    fun room() {
        LocalBackend.start()
        me = LocalBackend.newUser("ria", "Ria")
        bob = LocalBackend.newUser("bo", "Bob")
        cara = LocalBackend.newUser("ca", "Cara")
        // The group is created by `me` with Bob and Cara as members, and its id is read from the
        // `room_id` field of the response.
        group = (LocalBackend.api(me, "POST", "api/rooms/group", mapOf("name" to "Team", "members" to listOf(bob, cara))) as Map<*, *>)["room_id"] as String
        LocalBackend.saveLogin(me, "pw")
    }

    @After
    fun end() = LocalBackend.finish()

    private fun id(name: String) = store.findUser(name)!!.id
    /**
     * Wallet balances are in cents, so ¥1 is 100.
     */
    private fun cents(name: String) = synchronized(store) { store.wallet(id(name)).balanceCents }
    private fun fund(name: String, cents: Long) {
        // Credits the wallet in the store and then sets the payment password to 123456 through the
        // API, so a funded user can always pay with that PIN.
        synchronized(store) { store.book(store.findUser(name)!!, cents, "期初余额") }
        LocalBackend.api(name, "PUT", "api/wallet/payment-password", mapOf("password" to "123456"))
    }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun toast(text: String) = LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** The group's chat, opened once a test needs it. */
    private val chat by lazy { LocalBackend.openChat(group) }

    /** The send screen, from the chat's 红包 button. */
    private fun sendScreen(): RedPacketActivity {
        chat.click(R.id.attachButton)
        chat.click(R.id.redPacketButton)
        return LocalBackend.launch(LocalBackend.nextStarted(chat))
    }

    /** The packet's screen, from a tap on its bubble in the chat. */
    private fun opened(packet: String): RedPacketActivity {
        // Finds the chat message that carries this packet id. `single` fails if there is none or
        // more than one.
        val eventId = store.rooms.getValue(group).messages.single { it["redPacketId"] == packet }["eventId"] as String
        // Waits until the chat's adapter has the event before tapping its row.
        LocalBackend.waitFor { chat.adapter.indexOfEvent(eventId) >= 0 }
        chat.rowAt(chat.adapter.indexOfEvent(eventId)).findViewById<View>(R.id.redPacketLayout).performClick()
        return LocalBackend.launch(LocalBackend.nextStarted(chat))
    }

    /** The PIN keypad, once it is showing. */
    private fun keypad(): android.app.Dialog {
        // The keypad counts as ready only once its 0 key is showing.
        LocalBackend.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.pay_key_0)?.isShown == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun android.app.Dialog.enter(pin: String) = pin.forEach {
        // `it - '0'` turns a digit character into its key index, so '5' picks `pay_key_5`. Any
        // other character would fall outside the list.
        findViewById<View>(listOf(R.id.pay_key_0, R.id.pay_key_1, R.id.pay_key_2, R.id.pay_key_3, R.id.pay_key_4, R.id.pay_key_5,
            R.id.pay_key_6, R.id.pay_key_7, R.id.pay_key_8, R.id.pay_key_9)[it - '0']).performClick()
    }

    private fun android.app.Dialog.hint() = findViewById<TextView>(R.id.pay_hint).text.toString()

    /** Sends a packet as [from] to the group, as another device would; returns its id. */
    private fun send(from: String, amount: String, count: Int, exclusiveTo: String? = null): String {
        // An id of 0 means the packet is not exclusive. Otherwise the username is turned into the
        // user's numeric id.
        val body = mapOf("amount" to amount, "count" to count, "greeting" to "", "paymentPassword" to "123456", "exclusiveUserId" to (exclusiveTo?.let(::id) ?: 0L))
        // The room id goes into the URL path, so it is URL-encoded.
        val answer = LocalBackend.api(from, "POST", "api/rooms/${java.net.URLEncoder.encode(group, "UTF-8")}/red-packets", body) as Map<*, *>
        return (answer["packet"] as Map<*, *>)["id"] as String
    }

    /**
     * True when the API call throws, which is how a refused claim shows up here.
     */
    private fun claimRefused(user: String, packet: String) =
        runCatching { LocalBackend.api(user, "POST", "api/red-packets/$packet/claim") }.isFailure

    @Test
    fun paymentPasswordIsAskedForWhenMissingAndChangedWithTheOldOne() {
        val packet = sendScreen()
        // This user has no payment password yet, so the screen opens on the setup form.
        LocalBackend.waitFor { packet.shown(R.id.setupPassword) }
        assertEquals("设置支付密码", packet.findViewById<MaterialToolbar>(R.id.toolbar).title)
        // A first setup has no old password to ask for.
        assertFalse(packet.shown(R.id.currentPasswordLayout))
        packet.type(R.id.et_pay_password, "12345")
        packet.type(R.id.et_pay_password_confirm, "12345")
        packet.click(R.id.actionButton)
        assertEquals("\u652f\u4ed8\u5bc6\u7801\u5fc5\u987b\u662f 6 \u4f4d\u6570\u5b57", ShadowToast.getTextOfLatestToast())
        packet.type(R.id.et_pay_password, "123456")
        packet.type(R.id.et_pay_password_confirm, "123456")
        packet.click(R.id.actionButton)
        // Once saved, the link below the form changes to offer changing the password.
        toast("支付密码已保存")
        assertTrue(packet.shown(R.id.setupForm))
        assertEquals("修改支付密码", packet.text(R.id.forgotPassword))

        packet.click(R.id.forgotPassword)
        assertTrue(packet.shown(R.id.currentPasswordLayout))
        packet.type(R.id.et_pay_password_once, "000000")
        packet.type(R.id.et_pay_password, "654321")
        packet.type(R.id.et_pay_password_confirm, "654321")
        packet.click(R.id.actionButton)
        toast("原支付密码错误")
        packet.type(R.id.et_pay_password_once, "123456")
        packet.click(R.id.actionButton)
        toast("支付密码已保存")
        // The server now takes the new password as the old one.
        LocalBackend.api(me, "PUT", "api/wallet/payment-password", mapOf("password" to "111111", "oldPassword" to "654321"))
    }

    @Test
    fun exclusivePacketIsPaidWithThePinAndPostedToEveryMember() {
        // 2000 cents is ¥20, and `fund` also sets the PIN to 123456.
        fund(me, 2000)
        val packet = sendScreen()
        LocalBackend.waitFor { packet.hasPassword }
        packet.type(R.id.et_total_amount, "5")
        // Sending with an amount but no count is refused with a toast.
        packet.click(R.id.actionButton)
        assertEquals("\u8bf7\u586b\u5199\u7ea2\u5305\u4e2a\u6570", ShadowToast.getTextOfLatestToast())
        packet.click(R.id.modeCard)
        // Item 1 of the mode dialog picks an exclusive packet. That shows the member card and
        // hides the input that is only used in the other mode.
        LocalBackend.showingDialog().listView.performItemClick(null, 1, 0L)
        assertTrue(packet.shown(R.id.exclusiveCard))
        assertFalse(packet.shown(R.id.guaranteedInput))
        packet.click(R.id.actionButton)
        assertEquals("\u8bf7\u9009\u62e9\u4e13\u5c5e\u6210\u5458", ShadowToast.getTextOfLatestToast())
        packet.click(R.id.exclusiveCard)
        LocalBackend.waitFor { LocalBackend.showingDialog().listView.count == 2 }
        LocalBackend.showingDialog().listView.performItemClick(null, 0, 0L)
        assertEquals("Bob", packet.text(R.id.exclusiveText))

        packet.type(R.id.et_total_amount, "50")
        packet.type(R.id.et_memo, "给你的")
        packet.click(R.id.actionButton)
        var pad = keypad()
        assertEquals("¥50.00", pad.findViewById<TextView>(R.id.pay_amount).text.toString())
        pad.enter("123456")
        // ¥50 is 5000 cents, more than the 2000 available, so the server refuses with an
        // insufficient-balance hint.
        LocalBackend.waitFor { pad.hint() == "余额不足" }
        pad.findViewById<View>(R.id.pay_close).performClick()
        // ¥5 is 500 cents, which fits in the 2000 available.
        packet.type(R.id.et_total_amount, "5")
        packet.click(R.id.actionButton)
        pad = keypad()
        pad.enter("123450")
        LocalBackend.waitFor { pad.hint() == "支付密码错误" }
        // A wrong PIN clears the dots, so the correct PIN can be entered from scratch.
        assertEquals("", pad.findViewById<TextView>(R.id.pay_dot_1).text.toString())
        pad.enter("123456")
        toast("红包已发出")
        assertTrue(packet.isFinishing)

        // 2000 − 500 = 1500 cents remain.
        assertEquals(1500L, cents(me))
        val sent = store.redPackets.values.single { it.sender.username == me }
        assertEquals(listOf(bob, 500L, "给你的"), listOf(sent.exclusive?.username, sent.cents, sent.greeting))
        val message = store.rooms.getValue(group).messages.last()
        assertEquals(listOf("m.red_packet", sent.id, "Bob"), listOf(message["msgtype"], message["redPacketId"], message["exclusiveName"]))
        // The app's local room cache also keeps the exclusive member's name on the message.
        val cached = app.data.ChatService(ApplicationProvider.getApplicationContext()).roomStore.loadRoom(group)!!.messages
        assertEquals("Bob", cached.single { it.redPacketId == sent.id }.exclusiveName)
        // Each member, the sender included, receives a message event for the packet.
        for (member in listOf(me, bob, cara)) {
            assertTrue(store.findUser(member)!!.events.any { it.name == "message" && (it.data["message"] as Map<*, *>)["redPacketId"] == sent.id })
        }
    }

    @Test
    fun openingAPacketClaimsAShareOnceWhileOthersAndEmptyOnesAreRefused() {
        fund(bob, 1000)
        // ¥0.10 is 10 cents split into 2 shares, and Bob pays for it from the 1000 funded.
        val normal = send(bob, "0.10", 2)
        val detail = opened(normal)
        LocalBackend.waitFor { detail.shown(R.id.actionButton) }
        assertEquals("开", detail.text(R.id.actionButton))
        assertEquals("Bob的红包 · 已领取 0/2 个\n共 ¥0.10 / 2 个，已领 ¥0.00", detail.text(R.id.detailMeta))
        assertEquals("还没有人领取", (detail.findViewById<android.widget.LinearLayout>(R.id.claimList).getChildAt(0) as TextView).text.toString())
        detail.click(R.id.actionButton)
        toast("红包已领取")
        // `me` was never funded, so the balance is exactly the share claimed. It must be 1–9
        // cents, leaving at least one cent for the other share.
        val share = cents(me)
        assertTrue(share in 1L..9L)
        // The share is a single digit, so "¥0.0" plus the digit gives the amount, for example 7
        // cents shows as "¥0.07".
        assertEquals("¥0.0$share", detail.text(R.id.detailMyAmount))
        assertTrue((detail.findViewById<android.widget.LinearLayout>(R.id.claimList).getChildAt(0) as TextView).text.startsWith("Ria  ¥0.0$share\n"))
        assertFalse(detail.shown(R.id.actionButton))
        // A second claim by the same user is refused.
        assertTrue(claimRefused(me, normal))
        LocalBackend.api(cara, "POST", "api/red-packets/$normal/claim")
        // Cara gets the rest of the 10 cents: with a share of 7 she has 3.
        assertEquals(10L - share, cents(cara))

        val forCara = send(bob, "1", 1, exclusiveTo = cara)
        val other = opened(forCara)
        LocalBackend.waitFor { other.text(R.id.detailGreeting).startsWith("发给Cara的专属红包") }
        assertFalse(other.shown(R.id.actionButton))
        assertTrue(claimRefused(me, forCara))

        val single = send(bob, "1", 1)
        val late = opened(single)
        LocalBackend.waitFor { late.shown(R.id.actionButton) }
        // Cara takes the only share before `me` taps, so the tap is answered with a "packet is
        // empty" toast. `me`'s balance stays at the earlier share.
        LocalBackend.api(cara, "POST", "api/red-packets/$single/claim")
        late.click(R.id.actionButton)
        toast("红包已领完")
        assertEquals(share, cents(me))
    }
}
