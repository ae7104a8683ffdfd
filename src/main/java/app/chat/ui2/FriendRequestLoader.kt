package app.chat.ui2

import androidx.appcompat.app.AlertDialog
import app.chat.ui.ClickActionListener
import kotlinx.coroutines.CancellationException

/**
 * Loads the pending friend requests (GET api/friends/requests) for the "Me" page's badge. A failure
 * asks whether to retry; "重试" runs this again through ClickActionListener (else branch).
 */
class FriendRequestLoader(val fragment: MeFragment) {

    suspend operator fun invoke() {
        val requests = try {
            fragment.repository.getFriendRequests()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val context = fragment.context ?: return
            if (!fragment.isAdded) return
            AlertDialog.Builder(context)
                .setTitle("好友申请加载失败")
                .setMessage(e.message ?: "请稍后重试")
                .setNegativeButton("取消", null)
                .setPositiveButton("重试", ClickActionListener(9, fragment))
                .show()
            return
        }
        fragment.showRequestCount(requests.size)
    }
}
