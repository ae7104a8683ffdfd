package app.chat.ui

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.RegisterActivity
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

/**
 * Register button: checks the form (invite code, username, password, matching confirmation),
 * then registers through RegisterInviteCoroutine. A failed check shows a toast and sends nothing.
 */
class RegisterClickListener(
    val inviteInput: TextInputEditText,
    val usernameInput: TextInputEditText,
    val passwordInput: TextInputEditText,
    val confirmInput: TextInputEditText,
    val activity: RegisterActivity,
    val progressBar: ProgressBar,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // A registration already running ignores further taps.
        if (progressBar.visibility == View.VISIBLE) return
        val inviteCode = inviteInput.text?.toString()?.trim().orEmpty()
        val username = usernameInput.text?.toString()?.trim().orEmpty()
        // Passwords are taken as typed, as on the login screen.
        val password = passwordInput.text?.toString().orEmpty()
        val confirm = confirmInput.text?.toString().orEmpty()
        when {
            inviteCode.isEmpty() -> activity.showToast("请输入邀请码")
            username.isEmpty() -> activity.showToast("请输入用户名")
            password.isBlank() -> activity.showToast("请输入密码")
            password != confirm -> activity.showToast("两次输入的密码不一致")
            else -> {
                progressBar.visibility = View.VISIBLE
                activity.lifecycleScope.launch {
                    RegisterInviteCoroutine(activity, username, password, inviteCode, progressBar)(this)
                }
            }
        }
    }
}
