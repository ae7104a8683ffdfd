/*
 * Searches friends, group members and chat history from one text box and shows the hits in a
 * single list. Text changes go through GlobalSearchTextWatcher and the keyboard action through
 * GlobalSearchEditorListener, and both end in search with a different immediate flag. search
 * cancels the previous job, empties results and the adapter, and starts a GlobalSearchTask in
 * lifecycleScope, so at most one search started by it runs at a time. getDisplayTitle and
 * getStringField turn a result's JSON into a label.
 */
package com.cysara.changliao

import adapters.CompositeAdapter
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import app.data.ChatService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.core.LayoutHelper
import app.chat.ui.GlobalSearchEditorListener
import app.chat.ui.GlobalSearchTask
import app.chat.ui.GlobalSearchTextWatcher
import app.clicks.ClickHandler
import app.chat.ui.SearchScope

class GlobalSearchActivity : BaseActivity() {

    lateinit var repository: ChatService
    /**
     * Kept so the next call to search can cancel this job before starting a new one.
     */
    var searchJob: Job? = null

    /**
     * Each hit paired with the scope it came from; cleared at the start of every search.
     */
    val results = ArrayList<Pair<SearchScope, JsonObject>>()
    val resultAdapter = CompositeAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_search)

        repository = ChatService(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "搜索"
        toolbar.setNavigationOnClickListener(ClickHandler(6, this))
        LayoutHelper.applyInsets(this, toolbar, findViewById(R.id.searchContainer))

        val input = findViewById<TextInputEditText>(R.id.input)
        (input.parent.parent as? TextInputLayout)?.hint = "搜索好友、群成员、聊天记录"
        val progress = findViewById<View>(R.id.progressBar)
        val empty = findViewById<TextView>(R.id.emptyView)
        empty.text = "输入关键词搜索好友、群成员和聊天记录"

        val recycler = findViewById<RecyclerView>(R.id.resultRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = resultAdapter

        // Limits the query to 100 characters.
        input.filters = arrayOf(InputFilter.LengthFilter(100))
        // Every edit restarts the search after the typing pause; only the keyboard's search key
        // searches at once.
        input.addTextChangedListener(GlobalSearchTextWatcher(this, input, progress, empty))
        input.setOnEditorActionListener(GlobalSearchEditorListener(this, input, progress, empty))
        input.requestFocus()
    }

    // 取消上一次搜索，清空结果，关键词非空时开始新的搜索
    fun search(input: TextInputEditText, progress: View, empty: TextView, immediate: Boolean) {
        searchJob?.cancel()
        // Trimmed, so input of only spaces counts as empty and just restores the prompt.
        val keyword = input.text.toString().trim()
        results.clear()
        // The adapter is refreshed after clearing so old hits disappear at once, even when no new
        // search starts.
        resultAdapter.refresh()
        progress.visibility = View.GONE
        empty.text = if (keyword.isEmpty()) "输入关键词搜索好友、群成员和聊天记录" else "正在搜索…"
        empty.visibility = View.VISIBLE
        if (keyword.isEmpty()) return
        searchJob = lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            try {
                GlobalSearchTask(immediate, progress, this@GlobalSearchActivity, keyword, empty).run()
            } catch (e: CancellationException) {
                // Rethrown so a search cancelled by the next edit ends without showing the failure
                // text.
                throw e
            } catch (e: Exception) {
                empty.text = "搜索失败，请重试"
                empty.visibility = View.VISIBLE
            } finally {
                progress.visibility = View.GONE
            }
        }
    }

    /**
     * Returns the first non-blank of remark, displayName and roomTitle, else username as it is.
     * For example, an empty remark and a displayName of "A" give "A", and an item with all four
     * missing gives an empty string.
     */
    fun getDisplayTitle(item: JsonObject): String {
        return getStringField(item, "remark").takeIf { it.isNotBlank() }
            ?: getStringField(item, "displayName").takeIf { it.isNotBlank() }
            ?: getStringField(item, "roomTitle").takeIf { it.isNotBlank() }
            ?: getStringField(item, "username")
    }

    companion object {
        @JvmField
        val DEFAULT_FLAG = 0

        /**
         * A missing key and a JSON null both give an empty string.
         */
        fun getStringField(obj: JsonObject, key: String): String = obj.get(key)?.let { if (it.isJsonNull) null else it }?.asString ?: ""
    }
}
