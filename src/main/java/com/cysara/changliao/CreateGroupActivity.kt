/*
 * Lets the user name a group and pick friends, then asks ChatService to create it and opens the
 * new chat. onCreate starts a coroutine that loads the friends into the shared friends list, which
 * FriendsAdapter reads. Taps in the adapter toggle usernames in selected. createGroup checks the
 * name and the selection and disables the button while the request runs. On success it opens
 * ChatActivity for the returned room and finishes; on failure it re-enables the button and shows
 * the error.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.LayoutHelper
import app.data.ChatService
import app.model.CreateGroupRequest
import app.model.FriendSummary
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * New group chat: a name and the friends to add (GET api/friends), created with POST
 * api/rooms/group; the new group's chat opens.
 */
class CreateGroupActivity : BaseActivity() {
    lateinit var repository: ChatService
    private val friends = ArrayList<FriendSummary>()
    /**
     * Usernames of the picked friends, in tap order; the set ignores a second add of the same
     * name.
     */
    private val selected = LinkedHashSet<String>()
    private lateinit var progressBar: ProgressBar
    private lateinit var createButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        setContentView(R.layout.activity_create_group)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        LayoutHelper.applyInsets(this, listOf<View>(toolbar), findViewById<View>(R.id.createButton))
        toolbar.setNavigationOnClickListener { finish() }
        progressBar = findViewById(R.id.progressBar)
        createButton = findViewById(R.id.createButton)
        val nameInput = findViewById<TextInputEditText>(R.id.groupNameInput)
        val list = findViewById<RecyclerView>(R.id.friendList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = FriendsAdapter()
        // The name is trimmed, so a name of only spaces is rejected as empty in createGroup.
        createButton.setOnClickListener { createGroup(nameInput.text?.toString()?.trim().orEmpty()) }
        // The bar is hidden again once the load ends, whether it succeeded or failed.
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = repository.request { getFriends() }
            progressBar.visibility = View.GONE
            result.onSuccess {
                friends.clear()
                // Friends with cancelled accounts are left out, so they can never be picked.
                friends.addAll(it.filter { friend -> !friend.accountCancelled })
                list.adapter?.notifyDataSetChanged()
                // The empty view is updated only after a successful load; on failure it keeps its
                // state from the layout.
                findViewById<TextView>(R.id.emptyView).visibility = if (friends.isEmpty()) View.VISIBLE else View.GONE
            }.onFailure { error ->
                Toast.makeText(this@CreateGroupActivity, error.message ?: "好友加载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun createGroup(name: String) {
        when {
            name.isEmpty() -> Toast.makeText(this, "请输入群名称", Toast.LENGTH_SHORT).show()
            selected.isEmpty() -> Toast.makeText(this, "请至少选择一位好友", Toast.LENGTH_SHORT).show()
            else -> {
                // Disabled before the launch, so a second tap cannot send a second create request.
                // It is re-enabled only on failure, since success closes the screen.
                createButton.isEnabled = false
                progressBar.visibility = View.VISIBLE
                lifecycleScope.launch {
                    // Usernames go to the server in the order they were picked.
                    val result = repository.request { createGroup(CreateGroupRequest(name, selected.toList())) }
                    progressBar.visibility = View.GONE
                    result.onSuccess { room ->
                        startActivity(ChatActivity.createIntent(this@CreateGroupActivity, room.roomId, name, 0, null))
                        // Finishing means Back from the new chat skips this form.
                        finish()
                    }.onFailure { error ->
                        createButton.isEnabled = true
                        Toast.makeText(this@CreateGroupActivity, error.message ?: "创建群聊失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private inner class FriendsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = friends.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val friend = friends[position]
            // Shown name is a non-blank remark, else a non-blank display name, else the username.
            // For example, remark " " and display name "A" gives "A".
            val name = friend.remark?.takeIf { it.isNotBlank() } ?: friend.displayName?.takeIf { it.isNotBlank() } ?: friend.username
            holder.itemView.findViewById<TextView>(R.id.title).text = name
            holder.itemView.findViewById<TextView>(R.id.initialView).text = name.take(1)
            val checkBox = holder.itemView.findViewById<CheckBox>(R.id.checkBox)
            // Recycled rows are reset from selected on every bind, so a reused view never keeps
            // another friend's check.
            checkBox.isChecked = friend.username in selected
            holder.itemView.setOnClickListener {
                // remove returns false when the name is absent, so one call toggles: an absent
                // name is added, a present one is removed.
                if (!selected.remove(friend.username)) selected.add(friend.username)
                checkBox.isChecked = friend.username in selected
            }
        }
    }
}
