/*
 * Sends the nickname together with the avatar URL the caller passes in. On success only
 * displayName of the held profile changes, and then the screen is redrawn.
 */
package app.chat.ui

import android.widget.Toast
import com.cysara.changliao.AccountCenterActivity
import kotlinx.coroutines.CoroutineScope

/** Account center: saves a new nickname (PUT api/auth/me) and keeps the current avatar. */
class UpdateNicknameTask(
    val activity: AccountCenterActivity,
    val nickname: String,
    val avatarUrl: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.repository.updateProfile(nickname, avatarUrl).onSuccess {
            // When userProfile is null the copy is skipped and it stays null.
            activity.userProfile = activity.userProfile?.copy(displayName = nickname)
            activity.showProfile()
            Toast.makeText(activity, "昵称已更新", Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            Toast.makeText(activity, error.message ?: "昵称保存失败", Toast.LENGTH_SHORT).show()
        }
    }
}
