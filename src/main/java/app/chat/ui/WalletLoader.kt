package app.chat.ui

import android.view.View
import android.widget.Toast
import com.cysara.changliao.R
import com.cysara.changliao.WalletActivity
import app.core.MoneyFormat

/**
 * Loads the personal wallet into the activity's balance, ledger and withdrawal views. It touches
 * views directly, so callers run it on the main thread.
 */
class WalletLoader(private val activity: WalletActivity) {
    /**
     * Shows the progress bar, fetches the wallet, fills both lists or shows a toast on failure,
     * then hides the bar in either case.
     */
    suspend fun load() {
        activity.progressBar.visibility = View.VISIBLE
        val result = activity.repository.getWallet("personal")
        result.onSuccess { payload ->
            activity.balanceText.text = payload.balance
            val ledger = payload.ledger
            // Old rows are removed first so a reload does not duplicate entries. The empty view
            // shows only when the new list has no items.
            activity.ledgerList.removeAllViews()
            activity.ledgerEmpty.visibility = if (ledger.isEmpty()) View.VISIBLE else View.GONE
            ledger.forEach { item ->
                val sign = if (item.direction == "debit") "-" else "+"
                val color = if (item.direction == "debit") 0xFFFA5151.toInt() else activity.getColor(R.color.ios_green_dark)
                activity.ledgerList.addView(
                    activity.createRow(
                        color = color,
                        title = item.reasonLabel.ifBlank { "资金变动" },
                        meta = MoneyFormat.formatSigned(sign, item.amount.removePrefix("-")),
                        note = "余额 ¥${item.balanceAfter}  ${TimeFormat.format(item.createdAt)}"
                    )
                )
            }
            val withdrawals = payload.withdrawals
            activity.withdrawalList.removeAllViews()
            activity.withdrawalEmpty.visibility = if (withdrawals.isEmpty()) View.VISIBLE else View.GONE
            withdrawals.forEach { item ->
                val note = listOf(item.methodLabel, item.accountName, TimeFormat.format(item.createdAt))
                    .filter { value -> value.isNotBlank() }
                    .joinToString(" · ")
                // "paid" and "approved" show in green, "rejected" in the fixed color, and any
                // other status, pending ones included, in blue.
                val color = when (item.status) {
                    "paid", "approved" -> activity.getColor(R.color.ios_green_dark)
                    "rejected" -> 0xFFFA5151.toInt()
                    else -> activity.getColor(R.color.ios_blue)
                }
                activity.withdrawalList.addView(
                    activity.createRow(
                        color = color,
                        title = MoneyFormat.formatAmount("¥", item.amount),
                        meta = item.statusLabel,
                        note = note
                    )
                )
            }
        }
        // On failure the error message is shown as a toast. The lists keep whatever rows they had
        // before.
        result.exceptionOrNull()?.let { error ->
            Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
        }
        activity.progressBar.visibility = View.GONE
    }
}
