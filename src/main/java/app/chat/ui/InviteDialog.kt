package app.chat.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ChatService
import app.model.FriendSummary
import app.ui.ActionCallback
import com.cysara.changliao.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Lets the user pick friends and invite them into group [roomId]. Friends already in the group are
 * shown greyed out. After a successful invite the dialog closes and [callback] gets the updated
 * RoomProfile (ActionCallback kind 12 on the profile screen, kind 8 on the member panel).
 */
class InviteDialog(
    @JvmField val activity: AppCompatActivity,
    val repository: ChatService,
    val roomId: String,
    val callback: ActionCallback,
) {
    @JvmField
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_invite_friends, null)
    @JvmField
    val inviteButton: Button = contentView.findViewById(R.id.invite_confirm)
    @JvmField
    val dialog: AlertDialog = AlertDialog.Builder(activity).setView(contentView).create()
    /** Usernames picked so far. */
    @JvmField
    val selectedUsers = LinkedHashSet<String>()
    /** Lower-case usernames of the current members. */
    @JvmField
    var existingMembers: Set<String> = emptySet()
    @JvmField
    var inviting = false
    @JvmField
    var loaded = false
    @JvmField
    var inviteJob: Job? = null

    private val statusText: TextView = contentView.findViewById(R.id.invite_status)
    private val retryButton: View = contentView.findViewById(R.id.invite_retry)
    private val adapter = MultiTypeAdapter(this)

    init {
        val list = contentView.findViewById<RecyclerView>(R.id.invite_list)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        contentView.findViewById<View>(R.id.invite_cancel).setOnClickListener(DialogClickListener(this, 0))
        inviteButton.setOnClickListener(DialogClickListener(this, 1))
        retryButton.setOnClickListener(DialogClickListener(this, 2))
    }

    fun show() {
        dialog.show()
        if (!inviting) loadFriends()
    }

    /** Loads the friend list and the group's members. */
    fun loadFriends() {
        loaded = false
        retryButton.visibility = View.GONE
        statusText.text = "正在加载好友…"
        refreshUi()
        activity.lifecycleScope.launch {
            val profile = repository.getRoomProfile(roomId, false)
            val friends = repository.getFriends()
            val error = friends.exceptionOrNull() ?: profile.exceptionOrNull()
            if (error != null) {
                statusText.text = error.message ?: "好友加载失败"
                retryButton.visibility = View.VISIBLE
                return@launch
            }
            existingMembers = profile.getOrThrow().members.mapTo(HashSet()) { it.username.lowercase(Locale.ROOT) }
            val list = friends.getOrThrow().filter { !it.accountCancelled }
            adapter.primary = list
            loaded = true
            statusText.text = if (list.isEmpty()) "暂无可邀请的好友" else "选择要邀请的好友"
            refreshUi()
        }
    }

    fun refreshUi() {
        val count = selectedUsers.size
        inviteButton.isEnabled = loaded && !inviting && count > 0
        inviteButton.text = when {
            inviting -> "邀请中…"
            count > 0 -> "邀请（$count）"
            else -> "邀请"
        }
        adapter.notifyDataSetChanged()
    }

    fun displayNameOf(friend: FriendSummary): String =
        friend.remark?.takeIf { it.isNotBlank() } ?: friend.displayName?.takeIf { it.isNotBlank() } ?: friend.username

    fun onFriendClicked(isMember: Boolean, friend: FriendSummary) {
        SelectionClickAction(this, isMember, friend).onClick(contentView)
    }
}

/** A friend row of the invite dialog (R.layout.item_select_friend). */
class FriendViewHolder(val selection: InviteDialog, itemView: View) : RecyclerView.ViewHolder(itemView)
