package app.chat.ui

import android.widget.TextView
import com.cysara.changliao.R
import com.cysara.changliao.RedPacketActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Asks whether a payment password is set before a red packet can be sent. Without one the password
 * form opens at once; with one the link below the form offers to change it.
 */
class RedPacketSetupLoader(
    private val activity: RedPacketActivity,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.setLoading(true)
        activity.repository.getPaymentPasswordStatus()
            .onSuccess { result ->
                activity.hasPassword = result.hasPassword
                activity.findViewById<TextView>(R.id.forgotPassword).text =
                    if (result.hasPassword) "修改支付密码" else "设置支付密码"
                if (!result.hasPassword) activity.showPasswordSetup()
            }
            .onFailure { activity.showError(it.message) }
        activity.setLoading(false)
    }
}
