/*
 * Runs one search for the keyword and shows a loading view while it runs. Each scope's matches go
 * into the activity's shared results list as (scope, object) pairs. Afterwards the empty or error
 * label is shown or hidden.
 */
package app.chat.ui

import android.view.View
import android.widget.TextView
import com.cysara.changliao.GlobalSearchActivity
import kotlinx.coroutines.delay

class GlobalSearchTask(private val immediate: Boolean, private val loadingView: View, private val activity: GlobalSearchActivity, private val keyword: String, private val emptyView: TextView) {
    suspend fun run() {
        // Non-immediate runs wait 350 ms first. delay is cancellable, so cancelling the coroutine
        // during the wait means the search never starts.
        if (!immediate) delay(350L)
        loadingView.visibility = View.VISIBLE
        // For each SearchScope, the response field named by scope.key is read as a JsonArray, and
        // a missing field is skipped. Hits are only appended, never cleared here.
        activity.repository.search(keyword).onSuccess { response ->
            SearchScope.entries.forEach { scope ->
                (response.get(scope.key) as com.google.gson.JsonArray?)?.forEach { item ->
                    activity.results.add(scope to item.asJsonObject)
                }
            }
            activity.resultAdapter.notifyDataSetChanged()
            emptyView.text = "未找到相关结果"
            // The label text is set on every success, but the label is shown only when the
            // combined results list is empty.
            emptyView.visibility = if (activity.results.isEmpty()) View.VISIBLE else View.GONE
        }.onFailure { error ->
            emptyView.text = error.message ?: "搜索失败，请重试"
            emptyView.visibility = View.VISIBLE
        }
        // Runs after either branch, so loading also hides after a failure.
        loadingView.visibility = View.GONE
    }
}
