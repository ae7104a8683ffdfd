/*
 * Each search sends the user and group requests in parallel and shows both lists in one adapter,
 * users first and then groups. keyword holds the latest query, so a slower answer to an older
 * query is dropped. A group QR text given as an extra is reduced to its group id and searched
 * right away; with no extra the keyboard opens instead. markGroupPending changes one group row in
 * place after a join request.
 */
package com.cysara.changliao

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatMessageActions
import app.chat.ui.ChatEventDispatcher
import app.chat.ui.SearchResultHolder
import app.chat.ui.SearchEditorActionListener
import app.clicks.ClickHandler
import app.core.LayoutHelper
import app.data.ChatService
import app.model.GroupSearchResult
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Search for users (GET api/users/search) and groups (GET api/groups/search). A user opens the
 * user detail screen (ChatEventDispatcher kind 5); a group not yet joined asks for a join request
 * (ChatMessageActions kind 14). The "groupQuery" extra (a scanned group QR code) searches its group.
 */
class UserSearchActivity : BaseActivity() {
    lateinit var repository: ChatService

    /** The keyword of the results shown. */
    var keyword = ""

    /**
     * The adapter holds both lists; its positions are all users first, then all groups.
     */
    lateinit var results: SearchResultHolder.Results
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        setContentView(R.layout.activity_user_search)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        LayoutHelper.applyInsets(this, listOf<View>(toolbar), findViewById<View>(R.id.resultList))
        toolbar.setNavigationOnClickListener(ClickHandler(16, this))
        progressBar = findViewById(R.id.progressBar)
        emptyView = findViewById(R.id.emptyView)
        results = SearchResultHolder.Results(
            this,
            ChatEventDispatcher(5, this),
            ChatMessageActions(1, this, UserSearchActivity::class.java, "onGroupSelected", "onGroupSelected(Lapp/model/GroupSearchResult;)V", 0, 14),
        )
        val list = findViewById<RecyclerView>(R.id.resultList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = results
        val input = findViewById<TextInputEditText>(R.id.searchInput)
        input.setOnEditorActionListener(SearchEditorActionListener(this, input))
        // A missing extra becomes an empty string and falls through to the keyboard branch.
        val groupQuery = intent.getStringExtra("groupQuery")?.trim().orEmpty()
        if (groupQuery.isNotEmpty()) {
            // A scanned "matrix-im://group/join?groupId=…" searches by its group id.
            val groupId = runCatching { Uri.parse(groupQuery).getQueryParameter("groupId") }.getOrNull()?.trim()
            // A missing or blank groupId falls back to the whole scanned text.
            val query = groupId?.takeIf { it.isNotEmpty() } ?: groupQuery
            input.setText(query)
            searchUsers(query)
        } else {
            showSoftKeyboard(input)
        }
    }

    /**
     * Runs one search for users and groups; called with the text from the input, or from the extra
     * at start.
     */
    fun searchUsers(query: String) {
        val text = query.trim()
        // A blank query shows a toast and changes neither the keyword nor the results shown.
        if (text.isEmpty()) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Set before the requests start, so any query started earlier no longer matches keyword.
        keyword = text
        progressBar.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        lifecycleScope.launch {
            // Both requests run at once in the activity's lifecycle scope, and each result keeps
            // its own failure.
            val users = async { repository.request { searchUsers(text) } }
            val groups = async { repository.request { searchGroups(text) } }
            val userResult = users.await()
            val groupResult = groups.await()
            // A newer search replaced this one meanwhile.
            if (text != keyword) return@launch
            // Only the latest search hides the spinner, since older ones returned above.
            progressBar.visibility = View.GONE
            // A failed request counts as an empty list, so users still show when only the group
            // search fails.
            val foundUsers = userResult.getOrDefault(emptyList())
            val foundGroups = groupResult.getOrDefault(emptyList())
            results.setResults(foundUsers, foundGroups)
            if (foundUsers.isEmpty() && foundGroups.isEmpty()) {
                // A message appears only when both lists are empty; the user search's error comes
                // before the group search's error, then the default text.
                emptyView.text = userResult.exceptionOrNull()?.message ?: groupResult.exceptionOrNull()?.message ?: "没有找到相关用户或群组"
                emptyView.visibility = View.VISIBLE
            }
        }
    }

    /** After a join request was sent the group shows as pending, or as joined when the group let the user in. */
    fun markGroupPending(group: GroupSearchResult, joined: Boolean) {
        // A row matches only when both roomId and groupId are equal.
        val index = results.groups.indexOfFirst { it.roomId == group.roomId && it.groupId == group.groupId }
        if (index >= 0) {
            results.groups[index] = group.copy(pending = !joined, joined = joined)
            // The adapter position adds the user count: with 3 users, group index 1 is position 4.
            results.notifyItemChanged(results.users.size + index)
        }
    }

    companion object {
        @JvmField
        val DEFAULT_FLAG = 0
    }
}
