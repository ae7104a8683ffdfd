/*
 * Robolectric tests for a group's info page, its member management screen and the owner-transfer
 * picker, run against the in-process backend that LocalBackend starts. Before each test, group()
 * creates three users and a group on that server. Each test logs one user in, launches a screen,
 * and taps through it. Because network work runs off the main thread, it waits with waitFor until
 * the expected text appears. It then checks both the views and the server's store. Direct API
 * calls made as other users confirm that the server itself refuses actions the UI hides.
 */
package com.cysara.changliao

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.chat.ui.GroupMembersPanel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A group's info page (media counts, notifications, invites, invite policy), its member management and the owner's transfer. */
@RunWith(RobolectricTestRunner::class)
class GroupProfileTest {
    /**
     * A getter rather than a stored value, so each read reaches the server's current store after
     * the calls a test has made.
     */
    private val store get() = LocalBackend.server.store
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Usernames returned by newUser carry a process-wide counter suffix, so they differ from test
     * to test. The screens show the display names ("Gia", "Bob", "Cara") instead.
     */
    private lateinit var me: String
    private lateinit var bob: String
    private lateinit var cara: String
    /**
     * Holds the room id returned by the server, not the group's name.
     */
    private lateinit var hikers: String

    /** My group Hikers with Bob and Cara. */
    @Before
    fun group() {
        // Must run before any user or group is created, because it points the app's base URL at
        // the server and resets state left by the previous test.
        LocalBackend.start()
        me = LocalBackend.newUser("gia", "Gia")
        bob = LocalBackend.newUser("bob", "Bob")
        cara = LocalBackend.newUser("cara", "Cara")
        // Gia creates the group, so she is its owner. Bob and Cara join as plain members, which
        // the later permission checks rely on.
        hikers = LocalBackend.group(me, "Hikers", bob, cara)
    }

    /**
     * Stops the event stream and cancels the screens' coroutines, so nothing from this test runs
     * on the next test's main looper.
     */
    @After
    fun end() = LocalBackend.finish()

    /**
     * Read fresh on each access. getValue throws if the room is gone.
     */
    private val room get() = store.rooms.getValue(hikers)
    /**
     * The room id is URL-encoded through path() before it is put into API paths.
     */
    private val groupPath get() = "api/rooms/${LocalBackend.path(hikers)}"

    /**
     * Throws if the user is no longer a member. For that reason, Cara's removal is checked by
     * testing her id against room.members rather than calling this.
     */
    private fun member(username: String) = room.members.getValue(store.findUser(username)!!.id)

    /**
     * Returns only once the activity has loaded the group, so later reads of its views see server
     * data rather than placeholders.
     */
    private fun profile(): ProfileActivity =
        LocalBackend.launch<ProfileActivity>(Intent(app, ProfileActivity::class.java).putExtra("room_id", hikers)).also { profile ->
            LocalBackend.waitFor { profile.group != null }
        }

    /**
     * This screen takes the extra "roomId", while ProfileActivity takes "room_id". Loading is
     * treated as done once loading is false and the title shows the group name.
     */
    private fun manage(intent: Intent = Intent(app, GroupManageActivity::class.java).putExtra("roomId", hikers)): GroupMembersPanel {
        val panel = LocalBackend.launch<GroupManageActivity>(intent).presenter!!
        LocalBackend.waitFor { !panel.loading && panel.titleText.text.toString() == "Hikers" }
        return panel
    }

    /**
     * Searches only rows currently laid out as children of the list. first() throws if no row has
     * that name. Id 1001 is the name TextView of the panel's rows.
     */
    private fun GroupMembersPanel.row(name: String): View = (0 until memberList.childCount).map(memberList::getChildAt)
        .first { it.findViewById<TextView>(1001)?.text?.toString() == name }

    /** Taps a member row in edit mode, picks [action] and confirms it. */
    private fun GroupMembersPanel.act(name: String, action: Int) {
        // The row tap opens an options list. [action] is an index into that list: this file uses 0
        // to mute, 1 to remove and 2 to make admin. The next latest dialog is the confirmation,
        // whose positive button is pressed.
        row(name).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, action, 0)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * api throws on any non-2xx status, and runCatching turns that into false.
     */
    private fun sends(username: String, text: String) = runCatching { LocalBackend.send(username, hikers, text) }.isSuccess

    @Test
    fun theChatHeaderOpensTheGroupInfoWithItsCountsRowsAndNotificationSwitch() {
        // Posting 1 image, 2 videos and 3 files gives each summary a distinct count, and audio
        // stays at 0.
        for ((type, count) in listOf("m.image" to 1, "m.video" to 2, "m.file" to 3)) repeat(count) {
            LocalBackend.api(bob, "POST", "$groupPath/messages", mapOf("msgtype" to type, "mediaUrl" to "api/media/none", "fileName" to "a"))
        }
        LocalBackend.saveLogin(me, "pw")
        val chat = LocalBackend.openChat(hikers)
        chat.findViewById<View>(R.id.chatToolbar).performClick()
        val profile = LocalBackend.launch<ProfileActivity>(LocalBackend.nextStarted(chat))
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        // The image count reaching "1" is the signal that the media summaries have loaded.
        LocalBackend.waitFor { text(R.id.imageSummaryView) == "1" }
        // Three members means Gia plus Bob and Cara. The last value is the expected label of the
        // group's starting invite policy.
        assertEquals(listOf("Hikers", "3 位成员 · 群 ID：${room.groupId}", "2", "3", "0", "需管理员审批"),
            listOf(R.id.profile_name, R.id.profile_subtitle, R.id.videoSummaryView, R.id.fileSummaryView, R.id.audioSummaryView, R.id.invite_policy_state).map(::text))
        assertEquals(View.VISIBLE, profile.adminRow.visibility)
        // The notices row opens the media list with type "audio".
        for ((row, type) in listOf(R.id.videos_row to "videos", R.id.files_row to "files", R.id.notices_row to "audio")) {
            profile.findViewById<View>(row).performClick()
            assertEquals(type, LocalBackend.nextStarted(profile).getStringExtra("media_type"))
        }
        profile.findViewById<View>(R.id.members_row).performClick()
        assertEquals(hikers, LocalBackend.nextStarted(profile).getStringExtra("roomId"))

        // The switch starts checked. Tapping it mutes Gia's membership on the server, after which
        // the label reads "已关闭".
        LocalBackend.waitFor { profile.notificationSwitch.isChecked }
        profile.notificationSwitch.performClick()
        LocalBackend.waitFor { member(me).muted }
        assertEquals("已关闭", text(R.id.notification_state))
    }

    @Test
    fun inviteFriendsMarksMembersAndAddsTheInvited() {
        // Gia is friends only with Bob and Dan, so the invite list has exactly two rows. Cara is
        // not listed.
        val dan = LocalBackend.newUser("dan", "Dan")
        LocalBackend.friends(me, bob)
        LocalBackend.friends(me, dan)
        LocalBackend.saveLogin(me, "pw")
        val profile = profile()
        profile.inviteRow.performClick()
        val dialog = LocalBackend.showingDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.invite_list)!!
        LocalBackend.waitFor { list.childCount == 2 }
        fun row(name: String) = (0 until 2).map(list::getChildAt).first { it.findViewById<TextView>(R.id.invite_name).text.toString() == name }
        // Bob is already a member and is marked as joined. Dan is not marked.
        assertEquals(View.VISIBLE, row("Bob").findViewById<View>(R.id.invite_joined).visibility)
        assertEquals(View.GONE, row("Dan").findViewById<View>(R.id.invite_joined).visibility)
        row("Dan").performClick()
        val invite = dialog.findViewById<TextView>(R.id.invite_confirm)!!
        // The confirm button's label counts the selected friends, here one.
        assertEquals("邀请（1）", invite.text.toString())
        invite.performClick()
        LocalBackend.waitFor { !dialog.isShowing }
        assertEquals("成员已加入群聊", ShadowToast.getTextOfLatestToast())
        assertEquals("4 位成员 · 群 ID：${room.groupId}", profile.profileStatus.text.toString())
        assertTrue(store.findUser(dan)!!.id in room.members)

        // A plain member's invite waits for approval, and none is taken while inviting is forbidden.
        val eve = LocalBackend.newUser("eve")
        // Cara is a plain member, so her invite becomes a pending join request and Eve is not
        // added.
        LocalBackend.api(cara, "POST", "$groupPath/invite", mapOf("usernames" to listOf(eve)))
        assertEquals(listOf(hikers, "pending"), store.joinRequests.last().let { listOf(it.roomId, it.status) })
        assertFalse(store.findUser(eve)!!.id in room.members)
        // The owner forbids invites, after which the same call is refused with the server's
        // message.
        LocalBackend.api(me, "PUT", "$groupPath/invite-policy", mapOf("invitePolicy" to "FORBIDDEN"))
        assertEquals("本群已禁止邀请入群", LocalBackend.refused(cara, "POST", "$groupPath/invite", mapOf("usernames" to listOf(eve))))
    }

    @Test
    fun theInvitePolicyIsChosenByManagersOnly() {
        LocalBackend.saveLogin(me, "pw")
        val profile = profile()
        val state = profile.findViewById<TextView>(R.id.invite_policy_state)
        profile.findViewById<View>(R.id.invite_policy_row).performClick()
        val dialog = LocalBackend.showingDialog()
        // Item 1 is the choice that the server stores as "OPEN" and the page shows as "无需审批".
        dialog.listView.performItemClick(null, 1, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "入群方式已更新" && state.text.toString() == "无需审批" }
        assertEquals("OPEN", room.invitePolicy)
        // The change is pushed to the other members as a conversation_updated event.
        assertEquals("conversation_updated", store.findUser(bob)!!.events.last().name)

        // Switching the login to Bob shows the same page to a plain member, with the control
        // disabled.
        LocalBackend.saveLogin(bob, "pw")
        val theirs = profile()
        assertEquals("由群主或管理员设置", theirs.findViewById<TextView>(R.id.invite_policy_hint).text.toString())
        assertFalse(theirs.findViewById<View>(R.id.invite_policy_row).isEnabled)
        assertEquals(View.GONE, theirs.adminRow.visibility)
        assertEquals("只有群主或管理员可以操作", LocalBackend.refused(bob, "PUT", "$groupPath/invite-policy", mapOf("invitePolicy" to "FORBIDDEN")))
    }

    @Test
    fun managersPageSearchMuteRemoveAppointAndMuteAll() {
        val dan = LocalBackend.newUser("dan", "Dan")
        // Dan plus 49 others gives 50 invited, and 53 members in total with the original three.
        val others = List(49) { LocalBackend.newUser("m") }
        LocalBackend.api(me, "POST", "$groupPath/invite", mapOf("usernames" to listOf(dan) + others))
        LocalBackend.saveLogin(me, "pw")
        val panel = manage()
        // The panel's first page holds 50 members. The load-more button fetches the remaining 3.
        assertEquals(50, panel.loadedMembers.size)
        panel.loadMoreButton.performClick()
        LocalBackend.waitFor { panel.statusText.text.toString() == "53 位成员 · 已加载 53 位" }
        panel.searchInput.setText("car")
        // Only Cara matches "car".
        LocalBackend.waitFor { panel.statusText.text.toString() == "1 位成员 · 已加载 1 位" }
        panel.searchInput.setText("")
        // Clearing the search reloads from the first page, so 50 of the 53 are loaded again.
        LocalBackend.waitFor { panel.statusText.text.toString() == "53 位成员 · 已加载 50 位" }

        panel.editButton.performClick()
        assertEquals("完成", panel.editButton.text.toString())
        // In edit mode, field 1002 of a row shows "@" plus the username. After the mute, it is
        // expected to be blank.
        assertEquals("@$bob", panel.row("Bob").findViewById<TextView>(1002).text.toString())
        panel.act("Bob", 0)
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "已禁言" }
        assertEquals("", panel.row("Bob").findViewById<TextView>(1002).text.toString())
        // A mute with no end is stored as Long.MAX_VALUE. The server then refuses Bob's messages.
        assertEquals(Long.MAX_VALUE, member(bob).mutedUntil)
        assertEquals("你已被禁言", LocalBackend.refused(bob, "POST", "$groupPath/messages", mapOf("body" to "hi")))
        // After Cara is removed, the total drops to 52 while the loaded count stays at 50.
        panel.act("Cara", 1)
        LocalBackend.waitFor { panel.statusText.text.toString() == "52 位成员 · 已加载 50 位" }
        assertEquals("已踢出群聊", ShadowToast.getTextOfLatestToast())
        assertFalse(store.findUser(cara)!!.id in room.members)
        assertEquals("conversation_updated", store.findUser(cara)!!.events.last().name)
        panel.act("Dan", 2)
        LocalBackend.waitFor { member(dan).role == "admin" }
        panel.muteAllButton.performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        LocalBackend.waitFor { panel.muteAllButton.text.toString() == "取消全员禁言" }
        assertTrue(room.allMuted)
        // With everyone muted, a plain member's send fails while Dan, now an admin, can still
        // send.
        assertFalse(sends(others[0], "hi"))
        assertTrue(sends(dan, "still here"))
        // An admin may not remove the owner, and only the owner may appoint admins.
        assertEquals("无权操作该成员", LocalBackend.refused(dan, "DELETE", "$groupPath/members/$me"))
        assertEquals("只有群主可以操作", LocalBackend.refused(dan, "PUT", "$groupPath/admins/${others[0]}"))

        // A plain member sees the list without the controls, and the server refuses them too.
        LocalBackend.saveLogin(bob, "pw")
        val theirs = manage()
        // A plain member sees the edit, mute-all and transfer controls hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(theirs.editButton, theirs.muteAllButton, theirs.transferButton).map { it.visibility })
        assertEquals("只有群主或管理员可以操作", LocalBackend.refused(bob, "PUT", "$groupPath/members/${others[0]}/mute", mapOf("muted" to 1)))
    }

    @Test
    fun theOwnerHandsTheGroupOver() {
        LocalBackend.saveLogin(me, "pw")
        val panel = manage()
        // The picker's intent is kept so the same picker can be launched again after the transfer.
        panel.transferButton.performClick()
        val pickIntent = LocalBackend.nextStarted(panel.activity)
        val picker = LocalBackend.launch<GroupOwnerPickerActivity>(pickIntent)
        val list = (picker.window.decorView.find<RecyclerView>())!!
        // The first two rows must be Bob and Cara. The third child is not read.
        LocalBackend.waitFor { list.childCount == 3 }
        val names = (0 until 2).map { list.getChildAt(it).findViewById<TextView>(1001).text.toString() }
        assertEquals(listOf("Bob", "Cara"), names)
        // A tap is taken once the group's info shows me as the owner.
        LocalBackend.waitFor { list.getChildAt(0).performClick(); ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The picker finishes once the transfer is confirmed.
        LocalBackend.waitFor { picker.isFinishing }
        assertEquals("已将群主转让给 Bob", ShadowToast.getTextOfLatestToast())
        // The former owner becomes an admin and Bob becomes the owner.
        assertEquals(listOf("admin", "owner"), listOf(member(me).role, member(bob).role))

        // Gia is no longer the owner, so the relaunched picker finishes at once with a toast, and
        // the server refuses a transfer to Cara.
        val again = LocalBackend.launch<GroupOwnerPickerActivity>(pickIntent)
        LocalBackend.waitFor { again.isFinishing }
        assertEquals("仅群主可以转让群主", ShadowToast.getTextOfLatestToast())
        assertEquals("只有群主可以操作", LocalBackend.refused(me, "PUT", "$groupPath/owner/$cara"))
    }
}
