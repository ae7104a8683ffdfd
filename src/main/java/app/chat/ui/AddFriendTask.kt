/*
 * Runs as a coroutine body on the user card: it shows the progress bar, sends the add request with
 * a source tag, reports the outcome in a toast, and then hides the bar.
 */
package app.chat.ui

import android.view.View
import android.widget.Toast
import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.CoroutineScope

/** The user card's add button: sends a friend request to the user. */
class AddFriendTask(
    private val activity: UserDetailActivity,
    continuation: Any? = null,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The extra counts as false when it is absent, so the source is "search" only for a card
        // opened from search.
        val source = if (activity.intent.getBooleanExtra("from_search", false)) "search" else "card"
        activity.progressBar.visibility = View.VISIBLE
        activity.repository.addFriend(activity.username, source)
            .onSuccess {
                UserDetailActivity.lockAddButton(activity, "已发送申请")
                Toast.makeText(activity, "好友申请已发送", Toast.LENGTH_SHORT).show()
            }
            .onFailure { Toast.makeText(activity, it.message ?: "发送失败", Toast.LENGTH_SHORT).show() }
        activity.progressBar.visibility = View.GONE
    }
}
