/*
 * Submits a withdrawal request built from the account, amount and auth token, after showing
 * progress and disabling the submit button. On success it shows a toast and closes the activity;
 * on failure it hides the progress bar, re-enables the button and shows the error message.
 */
package app.chat.ui

import android.view.View
import android.widget.Toast
import com.cysara.changliao.R
import com.cysara.changliao.WithdrawActivity

suspend fun submitWithdrawal(activity: WithdrawActivity,account: String,amount: Long,){
    activity.progressBar.visibility = View.VISIBLE
    activity.findViewById<View>(R.id.btnSubmitWithdraw).isEnabled = false
    val request = app.model.CreateWithdrawalRequest(account = account, amount = amount, authToken = activity.authToken(),)
    activity.repository.makeWithdrawApplication(request).onSuccess {
        Toast.makeText(activity, "提现申请已提交", Toast.LENGTH_SHORT).show()
        activity.finish()
    }.onFailure { error ->
        activity.progressBar.visibility = View.GONE
        activity.findViewById<View>(R.id.btnSubmitWithdraw).isEnabled = true
        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
    }
}
