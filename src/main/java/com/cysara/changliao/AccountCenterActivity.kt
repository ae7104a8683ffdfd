/*
 * onCreate shows a profile built from the saved session at once, then replaces it with the
 * server's copy when getMe succeeds; showProfile renders whichever one userProfile holds. The
 * toolbar and the three rows pass their clicks to AccountCenterClickListener, and a picked image
 * goes to SharedCallback kind 5 together with this activity.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.trackselection.SharedCallback
import app.api.ApiConfig
import app.chat.ui.AccountCenterClickListener
import app.core.LayoutHelper
import app.data.ChatService
import app.model.AccountProfile
import base.BaseActivity
import coil.load
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * Account center: avatar (picked image, uploaded by PickedImageUploadTask), nickname (dialog,
 * UpdateNicknameTask) and logout (AccountCenterClickListener kinds 0 back, 1 avatar, 2 nickname,
 * 3 logout).
 */
class AccountCenterActivity : BaseActivity() {
    /**
     * Assigned at the start of onCreate, before any listener is attached, so the click listeners
     * and callbacks can use it.
     */
    lateinit var repository: ChatService

    /** The signed-in user as the server last returned it (GET api/auth/me). */
    @JvmField
    var userProfile: AccountProfile? = null

    /**
     * Registered as a field initializer, which meets the rule that result launchers are registered
     * before the activity is started.
     */
    @JvmField
    val imagePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> SharedCallback(5, this).onActivityResult(uri) }

    private lateinit var avatarImage: ImageView
    private lateinit var avatarInitial: TextView
    private lateinit var nicknameText: TextView
    private lateinit var usernameText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        setContentView(R.layout.activity_account_center)
        LayoutHelper.applyInsets(this, listOf(findViewById<View>(R.id.toolbar)), findViewById<View>(R.id.scrollContent))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(AccountCenterClickListener(this, 0))
        avatarImage = findViewById(R.id.avatarImage)
        avatarInitial = findViewById(R.id.avatarInitial)
        nicknameText = findViewById(R.id.nicknameText)
        usernameText = findViewById(R.id.usernameText)
        findViewById<View>(R.id.avatarRow).setOnClickListener(AccountCenterClickListener(this, 1))
        findViewById<View>(R.id.nicknameRow).setOnClickListener(AccountCenterClickListener(this, 2))
        findViewById<View>(R.id.logoutButton).setOnClickListener(AccountCenterClickListener(this, 3))
        // Placeholder from the saved session; a stored user id that is not numeric becomes 0.
        val savedUsername = repository.sessionStore.currentUsername()
        userProfile = AccountProfile(id = repository.sessionStore.currentUserId().toLongOrNull() ?: 0L, username = savedUsername)
        showProfile()
        lifecycleScope.launch {
            // On failure the placeholder stays on screen and only a toast is shown.
            repository.request { getMe() }
                .onSuccess { me ->
                    userProfile = me
                    showProfile()
                }.onFailure { error ->
                    Toast.makeText(this@AccountCenterActivity, error.message ?: "资料加载失败", Toast.LENGTH_SHORT).show()
                }
        }
    }

    fun showProfile() {
        val current = userProfile ?: return
        // A missing or blank display name falls back to the username, and its first character
        // becomes the avatar initial; an empty name leaves the initial empty.
        val name = current.displayName?.takeIf { it.isNotBlank() } ?: current.username
        nicknameText.text = name
        usernameText.text = current.username
        avatarInitial.text = name.take(1)
        val url = current.avatarUrl?.takeIf { it.isNotBlank() }
        // With no avatar URL the image view is hidden.
        if (url == null) {
            avatarImage.visibility = View.GONE
        } else {
            avatarImage.visibility = View.VISIBLE
            // A path is appended to ApiConfig.baseUrl after its leading slashes are dropped;
            // anything starting with "http" is loaded as it is.
            avatarImage.load(if (url.startsWith("http")) url else ApiConfig.baseUrl + url.trimStart('/'))
        }
    }

    companion object {
        @JvmField
        val INIT_FLAG = 0

        @JvmField
        val INIT_TOKEN = 0
    }
}
