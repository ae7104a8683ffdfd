package com.cysara.changliao

import app.chat.ui2.ConversationAdapter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import app.core.LayoutHelper
import app.data.ChatService
import kotlinx.coroutines.launch
import meeting.MeetingMenuItemListener
import app.ui.ActionCallback
import app.chat.ui.MeetingListLoader
import com.google.gson.JsonObject

/**
 * Lists meetings from ChatService and reloads them on every resume.
 */
class MeetingListActivity : AppCompatActivity() {

    lateinit var repository: ChatService
    lateinit var adapter: ConversationAdapter
    lateinit var loading: ProgressBar
    lateinit var statusText: TextView
    lateinit var create: MenuItem
    var meetings: Map<String, JsonObject> = emptyMap()
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_list)
        repository = ChatService(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "我的会议"
        LayoutHelper.applyInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener { finish() }

        // 发起会议按钮，加载完成前不可用
        create = toolbar.menu.add("发起会议").apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            isEnabled = false
            setOnMenuItemClickListener(MeetingMenuItemListener(this@MeetingListActivity, 0))
        }

        // 刷新按钮
        toolbar.menu.add("刷新").setOnMenuItemClickListener(MeetingMenuItemListener(this, 1))

        loading = findViewById(R.id.loadingView)
        statusText = findViewById(R.id.statusText)

        adapter = ConversationAdapter(ActionCallback(10, this))

        findViewById<RecyclerView>(R.id.meetingListView)
            .run {
                layoutManager = LinearLayoutManager(this@MeetingListActivity)
                adapter = this@MeetingListActivity.adapter
            }
    }

    override fun onResume() {
        super.onResume()
        loadMeetings()  // 每次返回时自动刷新
    }

    fun loadMeetings() {
        // Stops overlapping loads from onResume and the refresh item.
        if (isLoading) return
        isLoading = true
        loading.visibility = View.VISIBLE
        // "Create" is enabled only after a successful load. After an error it stays disabled and
        // meetings keep their previous value.
        create.isEnabled = false

        // MeetingListLoader fills the list (or shows the error) and clears isLoading after either
        // result. If lifecycleScope is cancelled first, that never runs, but the activity is gone by then.
        lifecycleScope.launch { MeetingListLoader(this@MeetingListActivity).load(this) }
    }
}
