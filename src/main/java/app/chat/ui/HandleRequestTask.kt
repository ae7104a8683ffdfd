package app.chat.ui

import android.view.View
import android.widget.Toast
import app.model.GroupJoinRequest
import com.cysara.changliao.FriendRequestsActivity
import kotlinx.coroutines.CancellationException

/** Accepts or rejects a group join request, then reloads the list. */
class HandleRequestTask(
    private val activity: FriendRequestsActivity,
    private val request: GroupJoinRequest,
    private val accept: Boolean,
) {
    suspend operator fun invoke() {
        activity.progressBar.visibility = View.VISIBLE
        try {
            activity.repository.handleGroupJoinRequest(request.id, if (accept) "accept" else "reject")
            Toast.makeText(activity, if (accept) "已同意入群申请" else "已拒绝入群申请", Toast.LENGTH_SHORT).show()
            activity.loadRequests()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Toast.makeText(activity, t.message ?: "操作失败", Toast.LENGTH_SHORT).show()
        } finally {
            activity.progressBar.visibility = View.GONE
        }
    }
}
