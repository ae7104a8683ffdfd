/*
 * Hosts the main tabs in one fragment container and keeps the messages tab's unread badge current.
 * showTab hides every other fragment and then shows the chosen one, or adds it on first use under
 * the tag tab_<id>, so each tab is built once and keeps its state. onCreate adds four fixed tabs,
 * then asynchronously asks the server for a home tab and for a newer version. Server events are
 * received only between onStart and onStop; they and onResume call refreshUnreadBadge. The "+"
 * menu items and the scan result go to MainMenuHandler, and the logout and update dialogs pass
 * their buttons to listener classes.
 */
package com.cysara.changliao

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.CheckBox
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.api.AppVersionResponse
import app.chat.ui.ChatEventDispatcher
import app.chat.ui.ClickActionListener
import app.chat.ui.MainMenuHandler
import app.chat.ui.UpdateCheckDialogListener
import app.chat.ui2.ContactFragment
import app.chat.ui2.ConversationListFragment
import app.chat.ui2.MeFragment
import app.chat.ui2.LinkFragment
import app.chat.ui2.WebViewFragment
import app.core.LayoutHelper
import app.data.ChatService
import app.notify.EventBus
import base.BaseActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen: tabs for messages, contacts, discovery, the server's home page (when it names
 * one) and "Me"; the "+" menu (MainMenuHandler); the update prompt; the logout dialog.
 */
class MainActivity : BaseActivity() {
    lateinit var repository: ChatService

    /** Set while a meeting is being started from the "+" menu, so a second tap waits. */
    var meetingStarting = false

    /**
     * Created as a property initializer, so it is registered before the activity starts, as
     * registerForActivityResult requires.
     */
    val qrScanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainMenuHandler(this))

    private lateinit var bottomNav: BottomNavigationView
    private var badgeRefresh: Job? = null
    private val eventDispatcher = ChatEventDispatcher(3, this)
    /**
     * The lambda is kept in a field so that onStop removes the same instance that onStart added.
     */
    private val eventListener: (String, String) -> Unit = { type, data -> eventDispatcher.invoke(type, data) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        setContentView(R.layout.activity_main)
        LayoutHelper.applyInsets(this, listOf(findViewById<View>(R.id.toolbar)), findViewById<View>(R.id.bottomNav))
        findViewById<View>(R.id.addButton).setOnClickListener { showAddMenu(it) }
        bottomNav = findViewById(R.id.bottomNav)
        // Orders 0, 1, 2 and 4 leave order 3 free, so a home tab added later sits between
        // discovery and "Me".
        bottomNav.menu.add(Menu.NONE, TAB_MESSAGES, 0, "消息").setIcon(android.R.drawable.sym_action_chat)
        bottomNav.menu.add(Menu.NONE, TAB_CONTACTS, 1, "联系人").setIcon(android.R.drawable.ic_menu_myplaces)
        bottomNav.menu.add(Menu.NONE, TAB_DISCOVERY, 2, "发现").setIcon(android.R.drawable.ic_menu_compass)
        bottomNav.menu.add(Menu.NONE, TAB_ME, 4, "我").setIcon(android.R.drawable.ic_menu_manage)
        bottomNav.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        // After recreation the restored tab_1 fragment is found by tag and shown, so no second
        // copy is added.
        showTab(TAB_MESSAGES)
        loadHomeTab()
        checkForUpdate()
    }

    override fun onStart() {
        super.onStart()
        // Events that arrive while the screen is stopped are missed; the refresh in onResume
        // catches up.
        EventBus.addListener(eventListener)
    }

    override fun onResume() {
        super.onResume()
        refreshUnreadBadge()
    }

    override fun onStop() {
        EventBus.removeListener(eventListener)
        super.onStop()
    }

    /** Server events for the main screen (ChatEventDispatcher kind 3): room changes update the unread badge. */
    fun onServerEvent(type: String, data: String) {
        when (type) {
            "message", "message_updated", "message_deleted", "receipt", "room_deleted", "history_cleared",
            "conversation_updated", "messages_synced" -> refreshUnreadBadge()
        }
    }

    /** Total unread count of the cached rooms that are not muted, on the messages tab. */
    fun refreshUnreadBadge() {
        // A newer refresh replaces one still reading, so an older count is never shown last.
        badgeRefresh?.cancel()
        badgeRefresh = lifecycleScope.launch {
            val unread = withContext(Dispatchers.IO) {
                // Unread counts of muted rooms are skipped. Rooms with 3 (muted), 2 and 5 unread
                // give 7. A failed read counts as 0.
                runCatching { repository.roomStore.loadRooms().filter { !it.muted }.sumOf { it.unreadCount } }.getOrDefault(0)
            }
            // At zero the badge is removed instead of showing "0".
            if (unread > 0) {
                bottomNav.getOrCreateBadge(TAB_MESSAGES).number = unread
            } else {
                bottomNav.removeBadge(TAB_MESSAGES)
            }
        }
    }

    private fun showTab(tabId: Int) {
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // Every other tab is hidden, also the ones restored after the activity was recreated.
        manager.fragments.filter { it.tag != tagOf(tabId) }.forEach { transaction.hide(it) }
        val existing = manager.findFragmentByTag(tagOf(tabId))
        if (existing != null) {
            transaction.show(existing)
        } else {
            // createTab gives null for the home tab when no URL is known, and for unknown ids.
            // Then nothing is added and the container shows no tab.
            createTab(tabId)?.let { transaction.add(R.id.fragmentContainer, it, tagOf(tabId)) }
        }
        transaction.commit()
    }

    private fun createTab(tabId: Int): Fragment? = when (tabId) {
        TAB_MESSAGES -> ConversationListFragment()
        TAB_CONTACTS -> ContactFragment()
        TAB_DISCOVERY -> LinkFragment()
        // The URL reaches WebViewFragment as its "url" argument.
        TAB_HOME -> homeTabUrl?.let { url -> WebViewFragment().apply { arguments = Bundle().apply { putString("url", url) } } }
        TAB_ME -> MeFragment()
        else -> null
    }

    private fun tagOf(tabId: Int) = "tab_$tabId"

    private var homeTabUrl: String? = null

    /** The server may name a home page (GET api/app-home-tab); it gets its own tab. */
    private fun loadHomeTab() {
        lifecycleScope.launch {
            repository.request { getAppHomeTab() }.onSuccess { tab ->
                val link = tab.link.trim()
                // The findItem check means a repeated load never adds a second home item, and
                // homeTabUrl keeps the first link.
                if (link.isNotEmpty() && bottomNav.menu.findItem(TAB_HOME) == null) {
                    homeTabUrl = link
                    bottomNav.menu.add(Menu.NONE, TAB_HOME, 3, tab.name.ifBlank { "首页" }).setIcon(android.R.drawable.ic_menu_view)
                }
            }
        }
    }

    private fun showAddMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(Menu.NONE, 1, 0, "发起群聊")
        popup.menu.add(Menu.NONE, 2, 1, "添加朋友")
        popup.menu.add(Menu.NONE, 3, 2, "扫一扫")
        popup.menu.add(Menu.NONE, 4, 3, "发起会议")
        popup.setOnMenuItemClickListener(MainMenuHandler(this))
        popup.show()
    }

    fun showLogoutDialog() {
        AlertDialog.Builder(this).setTitle("退出登录")
            .setMessage("确定要退出当前账号吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出", ClickActionListener(3, this))
            .show()
    }

    /** The installed version, from the package manager (the manifest's versionName). */
    fun appVersionName(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty()

    /**
     * Asks the server for a newer version (GET api/app-version?platform=android&version=…). The
     * prompt is not shown for a version the user chose to skip.
     */
    private fun checkForUpdate() {
        val version = appVersionName()
        // Without a readable version name no check is made.
        if (version.isEmpty()) return
        lifecycleScope.launch {
            repository.request { getAppVersion("android", version) }.onSuccess { response ->
                val skipped = getSharedPreferences("app_updates", MODE_PRIVATE).getString(KEY_SKIPPED_VERSION, null)
                // The prompt needs all of these: an update flagged, a non-blank version, a version
                // other than the skipped one, and an activity that is not finishing.
                if (response.updateAvailable && response.version.isNotBlank() && response.version != skipped && !isFinishing) {
                    showUpdateDialog(response)
                }
            }
        }
    }

    private fun showUpdateDialog(response: AppVersionResponse) {
        val skipBox = CheckBox(this).apply { text = "跳过此版本" }
        // 20dp in pixels. At density 3.0 that is 60, so the box gets 15 px left, 30 px top and 60
        // px right padding.
        val padding = (20 * resources.displayMetrics.density).toInt()
        skipBox.setPadding(padding / 4, padding / 2, padding, 0)
        val message = StringBuilder("新版本 ").append(response.version)
        if (response.notes.isNotBlank()) message.append("\n\n").append(response.notes)
        val builder = AlertDialog.Builder(this).setTitle("发现新版本")
            .setMessage(message)
            .setView(skipBox)
            .setPositiveButton("知道了", UpdateCheckDialogListener(skipBox, this, KEY_SKIPPED_VERSION, response))
        // The download button is offered only when the server sends a URL.
        if (response.downloadUrl.isNotBlank()) {
            // If no app can open the link, startActivity throws; runCatching drops that error, so
            // the dialog just closes.
            builder.setNegativeButton("去下载") { _, _ ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.downloadUrl))) }
            }
        }
        builder.show()
    }

    companion object {
        const val KEY_SKIPPED_VERSION = "skipped_version"
        /**
         * These ids serve as bottom-menu item ids and as the suffix of each fragment tag.
         */
        const val TAB_MESSAGES = 1
        const val TAB_CONTACTS = 2
        const val TAB_DISCOVERY = 3
        const val TAB_HOME = 4
        const val TAB_ME = 5
    }
}
