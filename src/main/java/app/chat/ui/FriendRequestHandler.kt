/*
 * One handler object serves two callback shapes, chosen by kind. Kind 0 treats the arguments as a
 * join request and an accept flag and runs the handling task in the activity's scope. Any other
 * kind treats them as an event name and a payload string and reloads the requests on the UI
 * thread, but only for friend events.
 */
package app.chat.ui

import androidx.lifecycle.lifecycleScope
import app.model.GroupJoinRequest
import com.cysara.changliao.FriendRequestsActivity
import kotlinx.coroutines.launch

class FriendRequestHandler(
    private val activity: FriendRequestsActivity,
    private val kind: Int
) : (Any?, Any?) -> Unit {

    /** A join request row's button: [accept] true accepts, false rejects. */
    fun onAccept(group: Any?, accept: Boolean) = invoke(group, accept)

    override operator fun invoke(arg1: Any?, arg2: Any?) {
        when (kind) {
            0 -> {
                val request = arg1 as GroupJoinRequest
                val accept = arg2 as Boolean
                activity.lifecycleScope.launch {
                    HandleRequestTask(activity, request, accept)()
                }
            }

            else -> {
                val event = arg1 as String
                val data = arg2 as String
                if (event == "friend_request" || event == "friend_accepted") {
                    activity.runOnUiThread { activity.loadRequests() }
                }
            }
        }
    }
}
