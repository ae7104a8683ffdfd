package app.chat.ui

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.cysara.changliao.MainActivity
import com.cysara.changliao.RegisterNicknameActivity
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the nickname chosen after registering (PUT api/auth/me), then opens the main screen as a
 * new task. On failure the server's message is shown and the button works again.
 */
class NicknameUpdateJob(
    val activity: RegisterNicknameActivity,
    val nickname: String,
    val progressBar: ProgressBar,
    val button: MaterialButton,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = activity.repository.updateProfile(nickname, null)
        progressBar.visibility = View.GONE
        result.onSuccess {
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            activity.finish()
        }.onFailure { error ->
            button.isEnabled = true
            Toast.makeText(activity, error.message ?: "昵称保存失败", Toast.LENGTH_SHORT).show()
        }
    }
}
