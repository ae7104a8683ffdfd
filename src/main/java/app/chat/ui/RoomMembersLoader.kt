/*
 * Fetches the next page of up to 50 group members from pageOffset for the current search keyword,
 * appends the new ones, then updates the status text, load-more button and header. A response is
 * discarded if the activity is finishing or the search box changed meanwhile. While more pages
 * remain, it keeps loading as long as the list end is near the visible area.
 */
package app.chat.ui

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager

internal suspend fun GroupMembersPanel.roomMembersLoader() {
        repository.getRoomMembers(roomId, pageOffset, 50, searchKeyword)
            .onSuccess { response ->
                if (activity.isFinishing || searchKeyword != searchInput.text.toString().trim()) return@onSuccess
                val oldOffset = pageOffset
                // Usernames are compared case-insensitively, so a member already loaded or
                // repeated within the page is added once.
                val existingMembers = loadedMembers.mapTo(HashSet()) { it.username.lowercase() }
                val insertStart = loadedMembers.size
                // In transfer mode the owner, cancelled accounts and the current user are left out
                // as candidates.
                loadedMembers += response.members
                    .asSequence()
                    .filter { !isTransfer || (it.role != "OWNER" && !it.accountCancelled && !it.username.equals(repository.sessionStore.currentUsername(), ignoreCase = true)) }
                    .filter { existingMembers.add(it.username.lowercase()) }
                    .toList()
                pageOffset = response.offset + response.members.size
                // If the offset did not advance, e.g. an empty page at offset 100 keeps it at 100,
                // paging stops rather than refetching the same range.
                hasMore = response.hasMore && pageOffset > oldOffset
                loadFailed = false
                val inserted = loadedMembers.size - insertStart
                if (inserted > 0) memberAdapter.notifyItemRangeInserted(insertStart, inserted)
                statusText.text = when {
                    isTransfer -> "选择一位成员，确认后转让群主"
                    else -> "${response.total} 位成员 · 已加载 ${loadedMembers.size} 位"
                }
            }
            .onFailure { error ->
                loadFailed = true
                if (loadedMembers.isEmpty()) statusText.text = error.message ?: "群成员加载失败"
                Toast.makeText(activity, error.message ?: "加载群成员失败", Toast.LENGTH_SHORT).show()
            }
        loading = false
        loadingBar.visibility = View.GONE
        loadMoreButton.isEnabled = hasMore || loadFailed
        loadMoreButton.text = when {
            loadFailed -> "加载失败，点击重试"
            hasMore -> "上拉加载更多"
            loadedMembers.isEmpty() -> "暂无匹配的成员"
            else -> "已加载全部成员"
        }
        headerAdapter.notifyDataSetChanged()
        if (!loadFailed && hasMore) {
            memberList.post {
                val manager = memberList.layoutManager as? LinearLayoutManager ?: return@post
                val last = manager.findLastVisibleItemPosition()
                // Loads again when nothing matched yet or the last visible position is within five
                // of the header adapter's end.
                if (loadedMembers.isEmpty() || last >= headerAdapter.getItemCount() - 5) loadMore()
            }
        }
    }
