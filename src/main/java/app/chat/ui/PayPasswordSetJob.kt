/*
 * Saves a payment password through the repository. On success it switches the red packet screen
 * from password setup to the send form. PayPasswordSetJob wraps the same call as a block that
 * takes a coroutine scope.
 */
package app.chat.ui

import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.cysara.changliao.R
import com.cysara.changliao.RedPacketActivity

suspend fun payPasswordSetJob(activity: RedPacketActivity, password: String, currentPassword: String) {
    activity.repository.updatePaymentPassword(currentPassword, password).onSuccess {
        activity.hasPassword = true
        activity.findViewById<MaterialToolbar>(R.id.toolbar).title = "发红包"
        activity.findViewById<TextView>(R.id.forgotPassword).text = "修改支付密码"
        // Setup mode ends here: the setup form stays visible, the password fields are hidden, and
        // the action button becomes the send button.
        activity.passwordSetupMode = false
        activity.findViewById<View>(R.id.setupForm).visibility = View.VISIBLE
        activity.findViewById<View>(R.id.setupPassword).visibility = View.GONE
        activity.findViewById<View>(R.id.currentPasswordLayout).visibility = View.GONE
        activity.findViewById<MaterialButton>(R.id.actionButton).apply {
            visibility = View.VISIBLE
            text = "塞钱进红包"
        }
        // Success is also reported through showError.
        activity.showError("支付密码已保存")
    }.onFailure {
        activity.showError(it.message)
    }
    // This runs after both outcomes, so loading is cleared on failure too.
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
