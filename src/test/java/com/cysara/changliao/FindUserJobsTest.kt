/*
 * Covers finding users and adding them as friends. Before each test the backend starts and user
 * kim is created; after each test the backend is finished. Tests drive the search screen, user
 * cards and QR screens through their views, then use requestTo to check the friend request the
 * server recorded. QR images come either from MyQrActivity's bitmap or from ZXing through qrImage.
 * They are written out with png and handed to scan on MainActivity, which decides between a friend
 * request, a text dialog and a group search.
 */
package com.cysara.changliao

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.model.UserCard
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Finding users: the search and the user card's add button, QR codes, and a friend's card (chat, block). */
@RunWith(RobolectricTestRunner::class)
class FindUserJobsTest {
    private val store get() = LocalBackend.server.store
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var me: String

    @Before
    fun user() {
        LocalBackend.start()
        me = LocalBackend.newUser("kim")
    }

    @After
    fun end() = LocalBackend.finish()

    private fun requestTo(username: String) =
        store.friendRequests.last().also { assertEquals(store.findUser(me)!!.id to store.findUser(username)!!.id, it.fromId to it.toId) }

    @Test
    fun searchOpensTheCardWhoseAddButtonSendsAFriendRequest() {
        val dora = LocalBackend.newUser("dora", "Dora Lee")
        LocalBackend.saveLogin(me, "pw")
        val search = LocalBackend.launch<UserSearchActivity>(Intent(app, UserSearchActivity::class.java))
        val input = search.findViewById<TextInputEditText>(R.id.searchInput)
        // Searching with an empty field only shows the prompt toast.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast())

        // The lower-case, partial query must still find the user whose display name is Dora Lee.
        input.setText("dora l")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.resultList)
        LocalBackend.waitFor { results.childCount == 1 }
        val row = results.getChildAt(0)
        assertEquals("Dora Lee", row.findViewById<TextView>(R.id.titleText).text.toString())
        // The description is the ID label followed by the user's code from the store.
        assertEquals("ID：" + store.findUser(dora)!!.code, row.findViewById<TextView>(R.id.descriptionText).text.toString())
        row.performClick()

        val card = LocalBackend.launch<UserDetailActivity>(LocalBackend.nextStarted(search))
        val add = card.findViewById<TextView>(R.id.add_button)
        LocalBackend.waitFor { add.visibility == View.VISIBLE }
        assertEquals("添加好友", add.text.toString())
        add.performClick()
        // After the click, the button is disabled and relabelled, which blocks a second request.
        LocalBackend.waitFor { !add.isEnabled }
        assertEquals("已发送申请", add.text.toString())
        assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast())
        // The request records that it came from search.
        assertEquals("search", requestTo(dora).source)
        assertEquals(listOf(me), (LocalBackend.api(dora, "GET", "api/friends/requests") as List<*>).map { (it as Map<*, *>)["username"] })
    }

    private fun qrImage(text: String): java.io.File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // Maps a flat index to x = it % 300 and y = it / 300, which is the row-major layout
        // createBitmap expects; for example, index 301 becomes (1, 1).
        val pixels = IntArray(300 * 300) { if (matrix.get(it % 300, it / 300)) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
        return png(Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888))
    }

    @Test
    fun myQrCodeScannedFromTheGallerySendsAFriendRequest() {
        val eve = LocalBackend.newUser("eve", "Eve")
        val code = store.findUser(eve)!!.code
        LocalBackend.saveLogin(eve, "pw")
        val myQr = LocalBackend.launch<MyQrActivity>(Intent(app, MyQrActivity::class.java))
        // The QR screen labels the code with the username followed by the code in full-width
        // brackets.
        LocalBackend.waitFor { myQr.findViewById<TextView>(R.id.qrText).text.toString() == "$eve（$code）" }
        // Eve's own QR bitmap is saved as a file for me to scan after switching logins.
        val eveCode = png((myQr.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap)

        LocalBackend.saveLogin(me, "pw")
        val main = LocalBackend.launch<MainActivity>(Intent(app, MainActivity::class.java))
        scan(main, eveCode)
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "好友申请已发送" }
        // A request made by scanning records the source qr.
        assertEquals("qr", requestTo(eve).source)

        // A plain white image holds no code, so only the not-recognised toast appears.
        scan(main, png(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) }))
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast())
        scan(main, qrImage("hello"))
        // Text that is neither a user nor a group is shown as is in a dialog.
        assertEquals("hello", LocalBackend.showingDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        scan(main, qrImage("matrix-im://group/join?groupId=42"))
        // A group join link starts an activity and passes the scanned text in the groupQuery
        // extra.
        assertEquals("matrix-im://group/join?groupId=42", LocalBackend.nextStarted(main).getStringExtra("groupQuery"))
    }

    @Test
    fun aFriendsCardOpensTheDirectChatAndBlocksOnThisDevice() {
        val bob = LocalBackend.newUser("bob", "Bob")
        LocalBackend.friends(me, bob)
        LocalBackend.saveLogin(me, "pw")
        val bobUser = store.findUser(bob)!!
        // As the chat screen opens a member's card.
        val intent = androidx.media3.common.DefaultCallbacks.userDetailIntent(app, UserCard(bobUser.id, bobUser.code, bob, "", "Bob", null, false), bob, false, false, 0x0C)
        val card = LocalBackend.launch<UserDetailActivity>(intent)
        assertEquals("Bob", card.findViewById<TextView>(R.id.detail_name).text.toString())
        // detail_ua shows Bob's code.
        assertEquals(bobUser.code, card.findViewById<TextView>(R.id.detail_ua).text.toString())
        card.findViewById<View>(R.id.chat_button).performClick()
        val chat = LocalBackend.nextStarted(card)
        // The chat button starts ChatActivity for our room, titled with Bob's display name.
        assertEquals(LocalBackend.dm(me, bob), chat.getStringExtra(ChatActivity.EXTRA_ROOM_ID))
        assertEquals("Bob", chat.getStringExtra(ChatActivity.EXTRA_TITLE))
        // The add button stays hidden on a friend's card.
        assertEquals(View.GONE, card.findViewById<View>(R.id.add_button).visibility)

        val block = card.findViewById<TextView>(R.id.block_button)
        LocalBackend.waitFor { block.text.toString() == "屏蔽" }
        block.performClick()
        assertEquals("已屏蔽该用户，将不再接收消息", ShadowToast.getTextOfLatestToast())
        // Blocking is kept through ContactManager and stored by user id.
        assertEquals(setOf(bobUser.id), ContactManager.getBlockedFromContacts(app))
        // A fresh card launched from the same intent has to read the blocked state back, so its
        // button offers to unblock.
        val again = LocalBackend.launch<UserDetailActivity>(intent).findViewById<TextView>(R.id.block_button)
        LocalBackend.waitFor { again.text.toString() == "取消屏蔽" }
        again.performClick()
        // Unblocking relabels the button straight away, with no wait.
        assertEquals("屏蔽", again.text.toString())
        assertEquals(emptySet<Long>(), ContactManager.getBlockedFromContacts(app))
    }
}
