/*
 * Drives the main screen against the local backend with a signed-in user. The first test checks
 * that each tab page holds its list, that one pending friend request shows as a badge of "1", and
 * that each Me row and each entry of the "+" popup starts its own activity. The second test checks
 * that the home tab, titled by the server, shows a web page fragment. The opened helper reads the
 * class of the activity the screen started next, so each click is paired with one such read.
 */
package com.cysara.changliao

import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import app.chat.ui2.WebViewFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main shell: tabs, the "+" menu, the Me page's rows and its friend-request badge. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun backend() = LocalBackend.start()

    @After
    fun end() = LocalBackend.finish()

    /**
     * Returns the class name of the next activity started from this screen. The `!!` fails the
     * test if that intent names no component.
     */
    private fun MainActivity.opened(): String = LocalBackend.nextStarted(this).component!!.className

    @Test
    fun tabsMenuAndMeRowsOpenTheirScreens() {
        val me = LocalBackend.newUser("mia")
        val friend = LocalBackend.newUser("finn")
        // The second user sends the request before the first signs in, which is the single request
        // the badge count below reflects.
        LocalBackend.api(friend, "POST", "api/friends", mapOf("username" to me))
        LocalBackend.saveLogin(me, "pw")
        val main = LocalBackend.launch<MainActivity>(android.content.Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), MainActivity::class.java))

        assertTrue(main.page(MainActivity.TAB_CONTACTS).findViewById<View>(R.id.contactList) != null)
        assertTrue(main.page(MainActivity.TAB_DISCOVERY).findViewById<View>(R.id.linkList) != null)
        assertTrue(main.page(MainActivity.TAB_MESSAGES).findViewById<View>(R.id.conversationRecyclerView) != null)
        val mePage = main.page(MainActivity.TAB_ME)
        val badge = mePage.findViewById<TextView>(R.id.friendRequestBadge)
        // The badge is filled only once the backend answers, so the test waits for it to become
        // visible before reading its text.
        LocalBackend.waitFor { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text.toString())

        // Keys are view ids on the Me page and values are the activity each must start. The header
        // and the account row both lead to the account center.
        val rows = mapOf(
            R.id.meHeader to AccountCenterActivity::class, R.id.rowFriendRequests to FriendRequestsActivity::class,
            R.id.rowAccount to AccountCenterActivity::class, R.id.rowWallet to WalletActivity::class,
            R.id.rowPoints to PointsMallActivity::class, R.id.rowMyQr to MyQrActivity::class,
            R.id.rowMyGroups to MyGroupsActivity::class, R.id.rowMeetings to MeetingListActivity::class,
            R.id.rowSearch to GlobalSearchActivity::class, R.id.rowSettings to MeSettingsActivity::class,
        )
        for ((row, screen) in rows) {
            mePage.findViewById<View>(row).performClick()
            assertEquals(screen.java.name, main.opened())
        }

        val menu = listOf(CreateGroupActivity::class, UserSearchActivity::class, QrScanActivity::class, MeetingActivity::class)
        // The popup is reopened for every entry, and the newest popup window is read each time.
        // The index is used both as the list child and as the item position.
        menu.forEachIndexed { position, screen ->
            main.findViewById<View>(R.id.addButton).performClick()
            // find searches the popup's content view for a ListView, and `!!` fails the test if
            // there is none.
            val list = shadowOf(main.application).latestPopupWindow.contentView.find<ListView>()!!
            list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
            assertEquals(screen.java.name, main.opened())
        }
    }

    @Test
    fun theHomeTabTheServerNamesShowsItsPage() {
        LocalBackend.saveLogin(LocalBackend.newUser("hal"), "pw")
        val main = LocalBackend.launch<MainActivity>(android.content.Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        // The home item appears in the menu only after the server names it, so the test waits for
        // it before reading its title.
        LocalBackend.waitFor { nav.menu.findItem(MainActivity.TAB_HOME) != null }
        assertEquals("推荐", nav.menu.findItem(MainActivity.TAB_HOME).title)
        nav.findViewById<View>(MainActivity.TAB_HOME).performClick()
        // Tab fragments are tagged "tab_" plus the tab id. The test waits until that fragment is
        // visible after the click.
        LocalBackend.waitFor { main.supportFragmentManager.findFragmentByTag("tab_${MainActivity.TAB_HOME}")?.isVisible == true }
        val page = main.supportFragmentManager.findFragmentByTag("tab_${MainActivity.TAB_HOME}")!!
        assertTrue(page is WebViewFragment)
        // The fragment's root view is the WebView, and its last loaded URL must be the one the
        // local server gives for the home tab.
        assertEquals("https://home.example/", shadowOf(page.requireView() as WebView).lastLoadedUrl)
    }
}
