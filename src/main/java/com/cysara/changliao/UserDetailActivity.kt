/*
 * Profile screen for one user passed in by extras; without a username it closes at once. It builds
 * a UserCard from the extras, loads the avatar and wires the add, chat and block buttons, where
 * the add button either opens the peer balance screen (show_peer_balance) or acts as add-friend.
 * Coroutines then refine the screen: privilege from the cached card or the privilege targets, a
 * contact refresh for limited profiles, the block label, and the peer balance, which is also saved
 * to UserBalanceStore. profile is the shared state those coroutines replace and the click handlers
 * read.
 */
package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import app.chat.ui.UserDetailClickListener
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import app.core.LayoutHelper
import app.data.ChatService
import coil.Coil
import coil.request.ImageRequest
import app.model.UserCard
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import app.api.ApiConfig

class UserDetailActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun lockAddButton(activity: UserDetailActivity, text: String) {
            activity.addButton.text = text
            activity.addButton.isEnabled = false
        }

        @JvmField
        val marker = 0
    }

    lateinit var repository: ChatService
    lateinit var username: String
    @JvmField
    var userId: Long = 0L
    lateinit var profile: UserCard
    private lateinit var addButton: MaterialButton
    lateinit var progressBar: ProgressBar
    private var showPeerBalance: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)

        repository = ChatService(this)
        username = intent.getStringExtra("username").orEmpty()
        userId = intent.getLongExtra("user_id", 0L)
        showPeerBalance = intent.getBooleanExtra("show_peer_balance", false)
        // Checked before any view is wired, so nothing below runs for a blank username.
        if (username.isBlank()) {
            finish()
            return
        }

        val topAppBar = findViewById<MaterialToolbar>(R.id.top_app_bar)
        val topAppBarBar = findViewById<View>(R.id.top_app_bar_bar)
        LayoutHelper.applyInsets(this, topAppBar, topAppBarBar)
        topAppBar.setNavigationOnClickListener { finish() }
        if (userId > 0L) {
            topAppBar.menu.add("备注").setOnMenuItemClickListener {
                UserDetailClickListener(this, 2).onClick(topAppBar)
                true
            }
        }

        // A missing or blank display name falls back to the username.
        val displayName = intent.getStringExtra("display_name")?.takeIf { it.isNotBlank() } ?: username
        val currentUserPrivileged = intent.getBooleanExtra("privileged", false)
        profile = UserCard(
            userId = userId,
            publicId = intent.getStringExtra("public_id"),
            userName = username,
            userDesc = "",
            displayName = displayName,
            avatar = intent.getStringExtra("avatar_url"),
            privileged = currentUserPrivileged,
        )

        val avatarView = findViewById<ImageView>(R.id.detail_avatar)
        // Same joining rule as RoomMediaActivity.toAbsoluteUrl; a missing URL stays null and Coil
        // shows the fallback drawable.
        val avatarUrl = intent.getStringExtra("avatar_url")?.takeIf { it.isNotBlank() }?.let { url ->
            if (url.startsWith("http")) url else "${ApiConfig.baseUrl.trimEnd('/')}/${url.trimStart('/')}"
        }
        val imageLoader = Coil.imageLoader(avatarView.context)
        val requestBuilder = ImageRequest.Builder(avatarView.context)
        requestBuilder.data(avatarUrl)
        requestBuilder.target(avatarView)
        requestBuilder.crossfade(true)
        requestBuilder.placeholder(android.R.drawable.ic_menu_myplaces)
        requestBuilder.error(android.R.drawable.ic_menu_myplaces)
        requestBuilder.fallback(android.R.drawable.ic_menu_myplaces)
        imageLoader.enqueue(requestBuilder.build())
        val limitedProfile = intent.getBooleanExtra("limited_profile", false)
        // In a limited profile a display name containing the username is hidden, e.g. username
        // "amy" with display name "amy_1" shows empty text.
        findViewById<TextView>(R.id.detail_name).text = displayName.takeIf { !limitedProfile || !it.contains(username) }.orEmpty()
        findViewById<TextView>(R.id.detail_username).apply {
            text = "" + username
            isVisible = false
        }
        findViewById<TextView>(R.id.detail_ua).apply {
            text = "" + intent.getStringExtra("public_id").orEmpty()
            isVisible = false
        }
        if (limitedProfile) {
            findViewById<View>(R.id.block_button).isVisible = false
            findViewById<TextView>(R.id.detail_peer_balance).isVisible = false
        }

        addButton = findViewById(R.id.add_button)
        // In friend mode the button stays hidden until the friends list arrives.
        addButton.isVisible = showPeerBalance
        if (!showPeerBalance) {
            addButton.text = "添加好友"
            // Shown for anyone who is not yet a friend (nor this user).
            lifecycleScope.launch {
                repository.getFriends().onSuccess { friends ->
                    addButton.isVisible = username != repository.sessionStore.currentUsername() && friends.none { it.username == username }
                }
            }
        }
        progressBar = findViewById(R.id.detail_progress)
        addButton.setOnClickListener {
            if (showPeerBalance) {
                // The peer list excludes the user being viewed; the commission flag is looked up
                // by the id as a string.
                val peerList = UserBalanceStore.load(this).filter { it.userId != userId }
                val intent = Intent(this, ChatUserBalanceActivity::class.java)
                intent.putExtra(ChatUserBalanceActivity.EXTRA_PEER_USER_ID, userId)
                intent.putExtra(ChatUserBalanceActivity.EXTRA_PEER_DISPLAY_NAME, profile.displayName)
                intent.putExtra(ChatUserBalanceActivity.EXTRA_PEER_IS_COMMISSION_ENABLED, userId.toString() in LongPressManageActivity.getCommissionEnabledPeerIds(this))
                intent.putParcelableArrayListExtra(ChatUserBalanceActivity.EXTRA_PEER_LIST, ArrayList(peerList))
                startActivity(intent)
            } else UserDetailClickListener(this, 3).onClick(it)
        }
        findViewById<MaterialButton>(R.id.chat_button).setOnClickListener(UserDetailClickListener(this, 1))
        findViewById<MaterialButton>(R.id.block_button).setOnClickListener {
            // Block state is read fresh on every tap, so the toggle and label always follow the
            // stored contact state.
            val isBlocked = userId in ContactManager.getBlockedFromContacts(this)
            if (isBlocked) {
                ContactManager.unblockFromContacts(this, userId)
            } else {
                ContactManager.blockFromContacts(this, userId)
            }
            val userInfo = UserInfo(userId, profile.userName, profile.publicId, profile.avatar, profile.displayName)
            // The cached user is refreshed after each toggle with the current profile fields.
            repository.cacheUser(userInfo, null, null)
            Toast.makeText(this, if (isBlocked) "已取消屏蔽该用户的消息" else "已屏蔽该用户，将不再接收消息", Toast.LENGTH_SHORT).show()
            findViewById<MaterialButton>(R.id.block_button).text = if (isBlocked) "屏蔽" else "取消屏蔽"
        }

        lifecycleScope.launch {
            // A cached privileged card wins without a lookup; otherwise the privilege targets
            // decide and the result is stored, while a failed lookup keeps the flag from the
            // extras.
            val cachedProfile = repository.getUserCard(profile.userName)
            if (cachedProfile != null && cachedProfile.privileged) {
                profile = profile.copy(privileged = true)
            } else {
                runCatching {
                    // Matches by id or username, skipping null entries.
                    repository.getPrivilegeTargets().any { target ->
                        target != null && (target.userId == userId || target.userName == profile.userName)
                    }
                }.onSuccess { hasPrivilege ->
                    profile = profile.copy(privileged = hasPrivilege)
                    repository.setPrivileged(profile.userName, hasPrivilege)
                }.onFailure {
                    // Keep the passed-in privilege state when the lookup fails
                }
            }
            // Limited profiles are refetched and written to contacts and the cache; a null card or
            // an exception changes nothing.
            if (intent.getBooleanExtra("limited_profile", false)) {
                runCatching {
                    repository.getUserCard(profile.userName)
                }.onSuccess { fetched ->
                    fetched ?: return@onSuccess
                    val info = UserInfo(userId, fetched.userName, fetched.publicId, fetched.avatar, fetched.displayName)
                    ContactManager.updateContactFromDetail(this@UserDetailActivity, userId, info, null, null)
                    repository.cacheUser(info, null, null)
                }
            }
            // Set only after the lookups above, so until then the button keeps its layout text.
            val isBlocked = userId in ContactManager.getBlockedFromContacts(this@UserDetailActivity)
            findViewById<MaterialButton>(R.id.block_button).text = if (isBlocked) "取消屏蔽" else "屏蔽"
        }
        // The balance is fetched unless this is a limited profile outside balance mode.
        if (!limitedProfile || showPeerBalance) {
            lifecycleScope.launch {
                runCatching {
                    repository.getPeerBalance(userId, profile.userName)
                }.onSuccess { info ->
                    if (info != null) {
                        findViewById<TextView>(R.id.detail_peer_balance).text = "对方余额：¥" + info.balance
                        // Snapshot saved for the peer list; the display name falls back to
                        // userName.
                        UserBalanceStore.save(this@UserDetailActivity, UserBalanceInfo(
                            userId = userId,
                            displayName = profile.displayName ?: profile.userName,
                            avatarUrl = profile.avatar,
                            balance = info.balance,
                            freezeBalance = info.freezeBalance,
                            commission = info.commission,
                        ))
                    }
                }
            }
        }
        if (showPeerBalance) {
            // Balance mode forces the balance visible, even for a limited profile.
            findViewById<TextView>(R.id.detail_peer_balance).isVisible = true
        }
    }
}
