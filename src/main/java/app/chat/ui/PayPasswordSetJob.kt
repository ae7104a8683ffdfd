package app.chat.ui

import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.cysara.changliao.RedPacketActivity

/**
 * On success the screen leaves password mode and shows the send form and button. The same
 * showError call reports both the confirmation and any failure message.
 */
suspend fun payPasswordSetJob(activity: RedPacketActivity, password: String, confirmPassword: String) {
    activity.repository.registerUser(password, confirmPassword).onSuccess {
        activity.hasPassword = true
        activity.findViewById<MaterialToolbar>(2131362750).title = "发红包"
        activity.findViewById<TextView>(2131362490).text = "修改支付密码"
        activity.passwordSetupMode = false
        activity.findViewById<View>(2131362641).visibility = View.VISIBLE
        activity.findViewById<View>(2131362492).visibility = View.GONE
        activity.findViewById<View>(2131362057).visibility = View.GONE
        activity.findViewById<MaterialButton>(2131362694).apply {
            visibility = View.VISIBLE
            text = "塞钱进红包"
        }
        activity.showError("支付密码已保存")
    }.onFailure {
        activity.showError(it.message)
    }
    // Runs after either outcome, so the loading state always clears.
    activity.setLoading(false)
}

/**
 * Launch form of [payPasswordSetJob]: saves [password], with [currentPassword] when one is already
 * set.
 */
class PayPasswordSetJob(
    private val activity: RedPacketActivity,
    private val password: String,
    private val currentPassword: String,
    continuation: Any?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = payPasswordSetJob(activity, password, currentPassword)
}
