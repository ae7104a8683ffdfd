/*
 * Covers group flows end to end. Before each test the backend starts and Gia and Bob are created.
 * Groups are made either through CreateGroupActivity or with LocalBackend.group. Tests then check
 * both the screens and the server store: room members and roles, join requests and their status,
 * and the event names kept for each user, read through events. refused calls the API directly and
 * compares the server's error text for inputs the screens never send. The last test goes through
 * ProfileActivity's more menu, including a PNG saved through Robolectric's content resolver and
 * the group QR scanned by a new user.
 */
package com.cysara.changliao

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Groups: creating one, my groups, finding and asking to join one, answering join requests, the group's QR code and "more" menu. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    private val store get() = LocalBackend.server.store
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var me: String
    private lateinit var bob: String

    @Before
    fun users() {
        LocalBackend.start()
        me = LocalBackend.newUser("gia", "Gia")
        bob = LocalBackend.newUser("bob", "Bob")
    }

    @After
    fun end() = LocalBackend.finish()

    /**
     * Only attached children, in display order.
     */
    private fun RecyclerView.rows(): List<View> = (0 until childCount).map(::getChildAt)

    /**
     * Copies the event names under the store's lock so the list is not read while it changes.
     */
    private fun events(username: String) = synchronized(store) { store.findUser(username)!!.events.map { it.name } }

    @Test
    fun createAGroupFromPickedFriendsForEveryMember() {
        val cara = LocalBackend.newUser("cara", "Cara")
        LocalBackend.friends(me, bob)
        LocalBackend.friends(me, cara)
        LocalBackend.saveLogin(me, "pw")
        val screen = LocalBackend.launch<CreateGroupActivity>(Intent(app, CreateGroupActivity::class.java))
        val friends = screen.findViewById<RecyclerView>(R.id.friendList)
        LocalBackend.waitFor { friends.childCount == 2 }
        val create = screen.findViewById<View>(R.id.createButton)
        // Checks run in order: the name first, then the selection, and each fails with a toast
        // before anything is sent.
        create.performClick()
        assertEquals("请输入群名称", ShadowToast.getTextOfLatestToast())
        screen.findViewById<TextInputEditText>(R.id.groupNameInput).setText("Hikers")
        create.performClick()
        assertEquals("请至少选择一位好友", ShadowToast.getTextOfLatestToast())

        // Only Bob is picked, so Cara must not end up in the room.
        friends.rows().first { it.findViewById<TextView>(R.id.title).text.toString() == "Bob" }.performClick()
        create.performClick()
        val chat = LocalBackend.nextStarted(screen)
        assertEquals("Hikers", chat.getStringExtra(ChatActivity.EXTRA_TITLE))
        val room = store.rooms.getValue(chat.getStringExtra(ChatActivity.EXTRA_ROOM_ID)!!)
        // The list comparison follows the iteration order of members: the creator as owner first,
        // then Bob as member.
        assertEquals(listOf(me to "owner", bob to "member"), room.members.values.map { store.user(it.userId)!!.username to it.role })
        // A room made from this screen gets a group id, which the search and QR flows use.
        assertTrue(room.groupId.isNotEmpty())
        for (member in listOf(me, bob)) {
            assertEquals(listOf("Hikers"), (LocalBackend.api(member, "GET", "api/rooms") as List<*>).map { (it as Map<*, *>)["name"] })
            // Creating the group leaves conversation_updated as the newest event for each member.
            assertEquals("conversation_updated", events(member).last())
        }
        // A member list holding only the creator counts as no friends chosen, so the creator does
        // not count.
        assertEquals("请至少选择一位好友", LocalBackend.refused(me, "POST", "api/rooms/group", mapOf("name" to "Solo", "members" to listOf(me))))
        // A name of only spaces is refused as missing, so the server trims the name before
        // checking it.
        assertEquals("请输入群名称", LocalBackend.refused(me, "POST", "api/rooms/group", mapOf("name" to " ", "members" to listOf(bob))))
    }

    @Test
    fun myGroupsListsOnlyGroupsAndOpensTheChat() {
        LocalBackend.dm(bob, me)
        val team = LocalBackend.group(bob, "Team", me)
        LocalBackend.group(bob, "Others", LocalBackend.newUser("dan"))
        LocalBackend.saveLogin(me, "pw")
        val screen = LocalBackend.launch<MyGroupsActivity>(Intent(app, MyGroupsActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.list)
        LocalBackend.waitFor { list.childCount == 1 }
        assertEquals("Team", list.getChildAt(0).findViewById<TextView>(R.id.nameView).text.toString())
        list.getChildAt(0).performClick()
        assertEquals(team, LocalBackend.nextStarted(screen).getStringExtra(ChatActivity.EXTRA_ROOM_ID))
    }

    @Test
    fun searchAGroupAndAskToJoinByItsPolicy() {
        // A word only this test's groups have: the server keeps the groups of earlier tests.
        val club = "club$me"
        val chess = LocalBackend.group(bob, "Chess $club", LocalBackend.newUser("eve"))
        val go = LocalBackend.group(bob, "Go $club", LocalBackend.newUser("eve"))
        val poker = LocalBackend.group(bob, "Poker $club", LocalBackend.newUser("eve"))
        // Chess keeps the default policy, Go becomes OPEN and Poker FORBIDDEN; the result rows are
        // expected in creation order, 0 to 2.
        LocalBackend.api(bob, "PUT", "api/rooms/${LocalBackend.path(go)}/invite-policy", mapOf("invitePolicy" to "OPEN"))
        LocalBackend.api(bob, "PUT", "api/rooms/${LocalBackend.path(poker)}/invite-policy", mapOf("invitePolicy" to "FORBIDDEN"))
        LocalBackend.saveLogin(me, "pw")
        val search = LocalBackend.launch<UserSearchActivity>(Intent(app, UserSearchActivity::class.java))
        val input = search.findViewById<TextInputEditText>(R.id.searchInput)
        input.setText(club)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.resultList)
        LocalBackend.waitFor { results.childCount == 3 }
        fun state(row: Int) = results.getChildAt(row).findViewById<TextView>(R.id.descriptionText).text.toString()
        // The default policy reads as "click to apply".
        assertEquals("群 ID：${store.rooms.getValue(chess).groupId} · 点击申请加入", state(0))

        // Taps the row, types the message into the dialog's text field and presses OK. It then
        // waits until the button is enabled again or the dialog has closed, which marks the
        // request as finished.
        fun ask(row: Int, message: String): android.app.AlertDialog {
            results.getChildAt(row).performClick()
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            LocalBackend.waitFor { dialog.isShowing }
            dialog.window!!.decorView.find<EditText>()!!.setText(message)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            LocalBackend.waitFor { dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled || !dialog.isShowing }
            return dialog
        }
        ask(0, "I play chess")
        assertEquals("入群申请已提交", ShadowToast.getTextOfLatestToast())
        LocalBackend.waitFor { state(0).endsWith("已申请") }
        val request = store.joinRequests.last()
        assertEquals(listOf(chess, store.findUser(me)!!.id, "I play chess", "pending"), listOf(request.roomId, request.userId, request.message, request.status))
        assertTrue(store.findUser(me)!!.id !in store.rooms.getValue(chess).members)

        // OPEN lets me in at once, even with an empty message.
        ask(1, "")
        LocalBackend.waitFor { state(1).endsWith("已加入") }
        assertEquals("已加入群聊", ShadowToast.getTextOfLatestToast())
        assertTrue(store.findUser(me)!!.id in store.rooms.getValue(go).members)
        // FORBIDDEN keeps the dialog open, shows the toast and adds no member.
        assertTrue(ask(2, "").isShowing)
        assertEquals("该群已禁止加入", ShadowToast.getTextOfLatestToast())
        assertTrue(store.findUser(me)!!.id !in store.rooms.getValue(poker).members)
        val join = "api/rooms/${LocalBackend.path(chess)}/join-requests"
        // A second request while one is pending is refused.
        assertEquals("已提交入群申请，请等待审核", LocalBackend.refused(me, "POST", join, mapOf("message" to "again")))
        // A 201-character message is refused, one over the limit the error names.
        assertEquals("申请留言不能超过 200 字", LocalBackend.refused(bob, "POST", join, mapOf("message" to "x".repeat(201))))
    }

    @Test
    fun anOwnerApprovesAndRejectsJoinRequests() {
        val chess = LocalBackend.group(bob, "Chess Club", me)
        val cara = LocalBackend.newUser("cara", "Cara")
        val dan = LocalBackend.newUser("dan", "Dan")
        val join = "api/rooms/${LocalBackend.path(chess)}/join-requests"
        LocalBackend.api(cara, "POST", join, mapOf("message" to "hi"))
        LocalBackend.api(dan, "POST", join, mapOf("message" to "me too"))
        // A plain member of the group is refused when answering a request.
        assertEquals("只有群主或管理员可以操作", LocalBackend.refused(me, "PUT", "$join/1", mapOf("action" to "accept")))

        LocalBackend.saveLogin(bob, "pw")
        val main = LocalBackend.launch<MainActivity>(Intent(app, MainActivity::class.java))
        main.page(MainActivity.TAB_ME).findViewById<View>(R.id.rowGroupRequests).performClick()
        val screen = LocalBackend.launch<FriendRequestsActivity>(LocalBackend.nextStarted(main))
        val list = screen.findViewById<RecyclerView>(R.id.requestRecyclerView)
        LocalBackend.waitFor { list.childCount == 2 }
        // Reads the first three children of a row as name, group and message, so it depends on the
        // row layout's child order.
        fun texts(row: View) = (0 until 3).map { ((row as ViewGroup).getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Cara", "Chess Club", "hi"), texts(list.getChildAt(0)))
        // The fourth child holds the buttons: index 0 rejects and index 1 accepts, always on the
        // top row.
        fun answer(accept: Boolean) = ((list.getChildAt(0) as ViewGroup).getChildAt(3) as ViewGroup).getChildAt(if (accept) 1 else 0).performClick()

        answer(accept = true)
        // An answered request leaves the list, so Dan's moves to row 0.
        LocalBackend.waitFor { list.childCount == 1 }
        assertEquals("已同意入群申请", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Dan", "Chess Club", "me too"), texts(list.getChildAt(0)))
        answer(accept = false)
        val status = screen.findViewById<TextView>(R.id.statusView)
        // The empty-state text appears once the last request is answered.
        LocalBackend.waitFor { status.visibility == View.VISIBLE }
        assertEquals("暂无入群申请", status.text.toString())
        assertEquals("已拒绝入群申请", ShadowToast.getTextOfLatestToast())
        val members = store.rooms.getValue(chess).members.keys
        // The last two requests are Cara's and Dan's, in that order.
        assertEquals(listOf("accepted", "rejected"), store.joinRequests.takeLast(2).map { it.status })
        assertTrue(store.findUser(cara)!!.id in members && store.findUser(dan)!!.id !in members)
        // Being accepted leaves conversation_updated as Cara's newest event.
        assertEquals("conversation_updated", events(cara).last())
    }

    @Test
    fun theMoreMenuShowsAScannableGroupCodeAndAddsAShortcut() {
        val hikers = LocalBackend.group(me, "Hikers", bob)
        val groupId = store.rooms.getValue(hikers).groupId
        LocalBackend.saveLogin(me, "pw")
        val profile = LocalBackend.launch<ProfileActivity>(Intent(app, ProfileActivity::class.java).putExtra("room_id", hikers))
        // The status line shows the member count followed by the group id.
        LocalBackend.waitFor { profile.profileStatus.text.toString() == "2 位成员 · 群 ID：$groupId" }
        fun more(item: String) {
            // The menu opens from close_button, and each call asserts all four entries before
            // picking one.
            profile.findViewById<View>(R.id.close_button).performClick()
            val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            val entries = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
            assertEquals(listOf("群 ID / 群二维码", "编辑联系人", "添加到主屏幕", "保存到相册"), entries.map { it.title.toString() })
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(entries.first { it.title == item })
        }
        more("编辑联系人")
        LocalBackend.showingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The test waits for this toast after confirming the edit-contact dialog.
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "暂时无法识别联系人，请稍后重试" }
        more("添加到主屏幕")
        // single() requires exactly one pinned shortcut, which opens ChatActivity on this room.
        val shortcut = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Hikers", shortcut.shortLabel.toString())
        assertEquals(ChatActivity::class.java.name, shortcut.intent!!.component!!.className)
        assertEquals(hikers, shortcut.intent!!.getStringExtra(ChatActivity.EXTRA_ROOM_ID))
        // The gallery's first new picture (Robolectric's resolver numbers inserts from 1).
        val saved = java.io.ByteArrayOutputStream()
        // Registers `saved` as the stream for that URI, so the bytes the app writes there can be
        // read back.
        shadowOf(app.contentResolver).registerOutputStream(android.net.Uri.parse("${android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        more("保存到相册")
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "头像已保存到相册" }
        // Bytes 1 to 3 of a PNG file are the ASCII letters PNG, so this checks the saved image's
        // format.
        assertEquals("PNG", String(saved.toByteArray(), 1, 3))

        more("群 ID / 群二维码")
        val qr = LocalBackend.launch<MyQrActivity>(LocalBackend.nextStarted(profile))
        // The QR screen receives the group's id in the group_id extra.
        assertEquals(groupId, qr.intent.getStringExtra("group_id"))
        LocalBackend.waitFor { qr.findViewById<ImageView>(R.id.qrImage).drawable != null }
        val code = png((qr.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap)
        val dan = LocalBackend.newUser("dan")
        LocalBackend.saveLogin(dan, "pw")
        val main = LocalBackend.launch<MainActivity>(Intent(app, MainActivity::class.java))
        // Dan is not in the group, so scanning its code opens a search that lists it with the
        // apply prompt.
        scan(main, code)
        val search = LocalBackend.launch<UserSearchActivity>(LocalBackend.nextStarted(main))
        val results = search.findViewById<RecyclerView>(R.id.resultList)
        LocalBackend.waitFor { results.childCount == 1 }
        assertEquals("Hikers", results.getChildAt(0).findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals("群 ID：$groupId · 点击申请加入", results.getChildAt(0).findViewById<TextView>(R.id.descriptionText).text.toString())
    }
}
