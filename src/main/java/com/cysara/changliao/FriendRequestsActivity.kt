/*
 * Lists incoming friend requests in one RecyclerView, or group join requests when the boolean
 * "mode" extra is true. Two RequestAdapters are created, but only the one matching isGroupMode is
 * attached, and loadRequests fills that same one. While the screen is resumed, eventListener is
 * registered on EventBus, and each resume reloads the list. respondToRequest accepts a friend
 * request through the repository, then reloads.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import app.data.ChatService
import app.notify.EventBus
import kotlinx.coroutines.launch
import ui.RequestAdapter
import app.chat.ui.FriendRequestHandler
import app.ui.ActionCallback
import kotlinx.coroutines.CancellationException

class FriendRequestsActivity : BaseActivity() {

    lateinit var repository: ChatService
    lateinit var adapter: RequestAdapter
    lateinit var groupAdapter: RequestAdapter
    /**
     * Read lazily from the intent on first use; a missing extra means friend-request mode.
     */
    val isGroupMode by lazy { intent.getBooleanExtra("mode", false) }
    lateinit var statusView: TextView
    lateinit var progressBar: ProgressBar

    /**
     * Added to EventBus in onResume and removed in onPause, so it is registered only while the
     * screen is resumed.
     */
    val eventListener = FriendRequestHandler(this, 1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_requests)
        repository = ChatService(this)

        progressBar = findViewById(R.id.progressBar)
        statusView = findViewById(R.id.statusView)
        // The status view also works as a retry control: a tap reloads, which is what the failure
        // text asks for.
        statusView.setOnClickListener { loadRequests() }

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        groupAdapter = RequestAdapter(FriendRequestHandler(this, 0))

        if (isGroupMode) {
            findViewById<MaterialToolbar>(R.id.toolbar).title = "入群申请"
        }

        adapter = RequestAdapter(ActionCallback(7, this))
        val recyclerView = findViewById<RecyclerView>(R.id.requestRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // loadRequests only ever fills the adapter attached here.
        recyclerView.adapter = if (isGroupMode) groupAdapter else adapter
    }

    override fun onPause() {
        EventBus.removeListener(eventListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Events are heard only while the screen is in front; friend request events trigger a full reload.
        // The reload on resume catches changes made while paused.
        EventBus.addListener(eventListener)
        loadRequests()
    }

    /** Accepts friend request [id] (the accept button, through ActionCallback kind 7). */
    suspend fun respondToRequest(id: Long) {
        progressBar.visibility = View.VISIBLE
        try {
            repository.handleFriendRequest(id, "accept", null)
            Toast.makeText(this@FriendRequestsActivity, "已同意", Toast.LENGTH_SHORT).show()
            // loadRequests launches its own coroutine and returns at once, so the finally below
            // hides the bar and the reload then shows it again.
            loadRequests()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Toast.makeText(this@FriendRequestsActivity, t.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        } finally {
            progressBar.visibility = View.GONE
        }
    }

    fun loadRequests() {
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            // The status line stays hidden during the load and comes back only for an empty list
            // or an error.
            statusView.visibility = View.GONE
            try {
                if (isGroupMode) {
                    val list = repository.getGroupJoinRequests()
                    // Text and visibility are set in submitList's commit callback, after the list
                    // has been applied, so the empty message appears only once the shown list is
                    // really empty.
                    groupAdapter.submitList(list) {
                        statusView.text = "暂无入群申请"
                        statusView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    }
                } else {
                    val list = repository.getFriendRequests()
                    adapter.submitList(list) {
                        statusView.text = "暂无好友申请"
                        statusView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            } catch (e: Exception) {
                // Any error shows a tap-to-retry message, and the adapter keeps whatever list it
                // had.
                statusView.text = "加载失败，点击重试"
                statusView.visibility = View.VISIBLE
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }
}
