package app.chat.ui

import android.widget.Toast
import app.model.PayoutAccount
import com.cysara.changliao.PayoutAccountsActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Deletes a payout account after the user confirmed it (ActionClickListener kind 3), then reloads
 * the list.
 */
class DeletePayoutAccountTask(
    private val activity: PayoutAccountsActivity,
    private val account: PayoutAccount,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.repository.deletePayoutAccount(account.id)
            .onSuccess {
                Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show()
                activity.payoutAccountsLoader()
            }
            .onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show() }
    }
}
