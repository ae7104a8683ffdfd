/*
 * Runs one login attempt and updates the login screen with the outcome. On success it clears the
 * local cache and replaces the login screen with MainActivity. On failure it re-enables input,
 * shows the error and may reveal the verification code row.
 */
package app.chat.ui

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cysara.changliao.LoginActivity
import com.cysara.changliao.MainActivity
import app.data.ChatService

class LoginAction(
    private val activity: LoginActivity,
    private val email: String,
    private val password: String,
    private val code: String,
    private val progressBar: ProgressBar,
    private val loginButton: MaterialButton,
    private val errorLayout: LinearLayout,
    private val codeInput: TextInputEditText,
) {
    suspend operator fun invoke() {
        // A blank code is sent as null, so the code is optional.
        activity.repository.login(email, password, code.takeIf { it.isNotBlank() }).onSuccess {
            progressBar.visibility = View.GONE
            loginButton.isEnabled = true
            ChatService(activity).clearLocalCache()
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
        }.onFailure { e ->
            progressBar.visibility = View.GONE
            loginButton.isEnabled = true
            val message = e.message ?: "登录失败"
            // Any of these three message fragments opens the code row and focuses it, while other
            // errors only show a toast.
            if (message.contains("已开启 Google 验证") ||
                message.contains("请输入 6 位动态验证码") ||
                message.contains("Google 动态验证码错误")
            ) {
                errorLayout.visibility = View.VISIBLE
                codeInput.requestFocus()
                // Posting delays the keyboard until the focused field has been laid out.
                codeInput.post { activity.showSoftKeyboard(codeInput) }
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
