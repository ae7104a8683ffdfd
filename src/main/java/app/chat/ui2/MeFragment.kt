/*
 * Shows the signed-in user's name, username, initial and avatar, a badge with the pending friend
 * request count, and rows that open other screens. onViewCreated binds the views, wires the rows
 * and loads the badge through FriendRequestLoader; onResume then reloads the profile each time the
 * tab comes back. Sync events reach ChatEventDispatcher only between onStart and onStop, while the
 * listener is registered on EventBus. Methods that touch views return early when no view exists,
 * because the lateinit views and viewLifecycleOwner only exist after the view is created.
 */
package app.chat.ui2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.api.ApiConfig
import app.chat.ui.ChatEventDispatcher
import app.data.ChatService
import app.notify.EventBus
import coil.load
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.GlobalSearchActivity
import com.cysara.changliao.MainActivity
import com.cysara.changliao.MeSettingsActivity
import com.cysara.changliao.MeetingListActivity
import com.cysara.changliao.MyGroupsActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.PointsMallActivity
import com.cysara.changliao.R
import com.cysara.changliao.WalletActivity
import kotlinx.coroutines.launch

/**
 * The "Me" tab: the signed-in user (GET api/auth/me), the pending friend requests badge (reloaded
 * on friend events, ChatEventDispatcher kind 8) and the rows that open the account screens.
 */
class MeFragment : Fragment() {
    /**
     * Set in onViewCreated, which runs before onResume, so loadProfile always finds it
     * initialised.
     */
    lateinit var repository: ChatService
    private lateinit var nameText: TextView
    private lateinit var usernameText: TextView
    private lateinit var initialText: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var requestBadge: TextView
    private val eventDispatcher = ChatEventDispatcher(8, this)
    /**
     * Kept in one field so that onStop removes the same listener instance that onStart added.
     */
    private val eventListener: (String, String) -> Unit = { type, data -> eventDispatcher.invoke(type, data) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_me, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repository = ChatService(requireContext())
        nameText = view.findViewById(R.id.meName)
        usernameText = view.findViewById(R.id.meUsername)
        initialText = view.findViewById(R.id.meInitial)
        avatarImage = view.findViewById(R.id.meAvatar)
        requestBadge = view.findViewById(R.id.friendRequestBadge)
        val context = requireContext()
        view.findViewById<View>(R.id.meHeader).setOnClickListener { launch(Intent(context, AccountCenterActivity::class.java)) }
        view.findViewById<View>(R.id.rowFriendRequests).setOnClickListener { launch(Intent(context, FriendRequestsActivity::class.java)) }
        // This is the same screen as the friend requests row, opened with the extra "mode" set to
        // true.
        view.findViewById<View>(R.id.rowGroupRequests).setOnClickListener { launch(Intent(context, FriendRequestsActivity::class.java).putExtra("mode", true)) }
        view.findViewById<View>(R.id.rowAccount).setOnClickListener { launch(Intent(context, AccountCenterActivity::class.java)) }
        view.findViewById<View>(R.id.rowWallet).setOnClickListener { launch(Intent(context, WalletActivity::class.java)) }
        view.findViewById<View>(R.id.rowPoints).setOnClickListener { launch(Intent(context, PointsMallActivity::class.java)) }
        view.findViewById<View>(R.id.rowMyQr).setOnClickListener { launch(Intent(context, MyQrActivity::class.java)) }
        view.findViewById<View>(R.id.rowMyGroups).setOnClickListener { launch(Intent(context, MyGroupsActivity::class.java)) }
        view.findViewById<View>(R.id.rowMeetings).setOnClickListener { launch(Intent(context, MeetingListActivity::class.java)) }
        view.findViewById<View>(R.id.rowSearch).setOnClickListener { launch(Intent(context, GlobalSearchActivity::class.java)) }
        view.findViewById<View>(R.id.rowSettings).setOnClickListener { launch(Intent(context, MeSettingsActivity::class.java)) }
        // This only acts when the host is MainActivity; under any other activity the tap does
        // nothing.
        view.findViewById<View>(R.id.rowLogout).setOnClickListener { (activity as? MainActivity)?.showLogoutDialog() }
        refresh()
    }

    override fun onStart() {
        super.onStart()
        EventBus.addListener(eventListener)
    }

    override fun onResume() {
        super.onResume()
        // The account center may have changed the nickname or avatar.
        loadProfile()
    }

    override fun onStop() {
        EventBus.removeListener(eventListener)
        super.onStop()
    }

    fun launch(intent: Intent) {
        startActivity(intent)
    }

    /** Reloads the friend request badge. */
    fun refresh() {
        // Without a view, viewLifecycleOwner would throw, so a call before onCreateView or after
        // onDestroyView is skipped.
        if (view == null) return
        // The load runs in the view's lifecycle scope, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch { FriendRequestLoader(this@MeFragment)() }
    }

    fun showRequestCount(count: Int) {
        if (view == null) return
        // For example, 150 shows "99+", 7 shows "7", and 0 hides the badge.
        requestBadge.text = if (count > 99) "99+" else count.toString()
        requestBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    fun loadProfile() {
        if (view == null) return
        val saved = repository.sessionStore.currentUsername()
        // The saved username fills the header at once, but only while the name is still empty, so
        // a later resume keeps the last loaded display name until the request returns.
        if (nameText.text.isNullOrEmpty()) showProfile(saved, saved, null)
        viewLifecycleOwner.lifecycleScope.launch {
            // The display name is used unless it is null or blank, in which case the username is
            // shown; if the request fails, the current header stays as it is.
            repository.request { getMe() }.onSuccess { me ->
                showProfile(me.displayName?.takeIf { it.isNotBlank() } ?: me.username, me.username, me.avatarUrl)
            }
        }
    }

    private fun showProfile(name: String, username: String, avatarUrl: String?) {
        nameText.text = name
        usernameText.text = "用户名：$username"
        // This is the first character of the name, or empty text when the name is empty.
        initialText.text = name.take(1)
        val url = avatarUrl?.takeIf { it.isNotBlank() }
        // A null or blank URL hides the avatar and leaves only the initial text.
        if (url == null) {
            avatarImage.visibility = View.GONE
        } else {
            avatarImage.visibility = View.VISIBLE
            // A relative path is appended to ApiConfig.baseUrl without its leading slash, so
            // "/media/a.png" becomes baseUrl + "media/a.png".
            avatarImage.load(if (url.startsWith("http")) url else ApiConfig.baseUrl + url.trimStart('/'))
        }
    }
}
