/*
 * Shows the user's groups in a RecyclerView. onCreate wires the toolbar and its insets, looks up
 * the loading and empty views, and attaches a ConversationAdapter. Every onResume shows the
 * spinner and launches GroupsLoader again, so the list reloads each time the screen returns to the
 * foreground.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui2.ConversationAdapter
import base.BaseActivity
import app.ui.ActionCallback
import app.clicks.ClickHandler
import com.google.android.material.appbar.MaterialToolbar
import app.core.LayoutHelper
import kotlinx.coroutines.launch
import app.data.ChatService
import tasks.GroupsLoader

class MyGroupsActivity : BaseActivity() {
    /**
     * These lateinit fields are all assigned in onCreate, which the lifecycle runs before onResume
     * reads loading.
     */
    lateinit var groupRepository: ChatService

    lateinit var adapter: ConversationAdapter

    lateinit var loading: ProgressBar

    lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_groups)

        groupRepository = ChatService(this)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        LayoutHelper.applyInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener(ClickHandler(9, this))

        loading = findViewById(R.id.loading)
        emptyText = findViewById(R.id.emptyText)

        adapter = ConversationAdapter(ActionCallback(11, this))
        
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@MyGroupsActivity)
            // The qualifier is required: inside apply, a bare adapter would refer to the
            // RecyclerView's own adapter property.
            adapter = this@MyGroupsActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Shown before the load starts, on first display and on every return to the screen.
        loading.visibility = View.VISIBLE
        lifecycleScope.launch(block = GroupsLoader(this, null))
    }
}
