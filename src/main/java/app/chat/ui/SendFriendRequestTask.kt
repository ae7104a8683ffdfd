package app.chat.ui

import android.widget.Toast
import com.cysara.changliao.MainActivity
import kotlinx.coroutines.CoroutineScope

/**
 * A scanned friend QR code: finds the user by its ten-digit code (GET api/users/by-code), then
 * sends the friend request (POST api/friends, source "qr").
 */
class SendFriendRequestTask(val activity: MainActivity, val userCode: String) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val repository = activity.repository
        val result = repository.request { getUserByCode(userCode) }.mapCatching { user ->
            repository.addFriend(user.username, "qr").getOrThrow()
        }
        result.onSuccess {
            Toast.makeText(activity, "好友申请已发送", Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            Toast.makeText(activity, error.message ?: "添加好友失败", Toast.LENGTH_SHORT).show()
        }
    }
}
