/*
 * Registers the account with an invite code through the activity's repository, then hides the
 * progress bar. On success it opens the nickname screen with the username, clearing the task and
 * finishing this affinity so Back cannot return to registration. On failure it shows the error
 * message as a toast.
 */
package app.chat.ui

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import com.cysara.changliao.RegisterActivity
import com.cysara.changliao.RegisterNicknameActivity
import kotlinx.coroutines.CoroutineScope

internal class RegisterInviteCoroutine(
    val activity: RegisterActivity,
    val username: String,
    val password: String,
    val inviteCode: String,
    val progressBar: ProgressBar?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = activity.repository.register(
            username,
            password,
            inviteCode,
            "INVITE_REQUIRED",
        )
        progressBar!!.visibility = View.GONE
        result.onSuccess {
            val next = Intent(activity, RegisterNicknameActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("username", username)
            }
            activity.startActivity(next)
            activity.finishAffinity()
        }
        result.exceptionOrNull()?.let {
            activity.showToast(it.message.orEmpty())
        }
    }
}
