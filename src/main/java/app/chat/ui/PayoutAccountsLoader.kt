/*
 * Loads the payout accounts for the current wallet scope and rebuilds the list from scratch: old
 * rows are removed, the empty message is toggled and one inflated row is added per account.
 * Tapping a row or its action button opens AddPayoutAccountActivity with the account serialized as
 * JSON, while a long press goes through PayoutAccountClickListener. A failed load shows the error
 * as a toast and leaves the existing rows in place.
 */
package app.chat.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import com.cysara.changliao.AddPayoutAccountActivity
import com.cysara.changliao.PayoutAccountsActivity
import com.cysara.changliao.R

internal suspend fun PayoutAccountsActivity.payoutAccountsLoader() {
        repository
            .getPayoutAccounts(walletScope.value)
            .onSuccess { accounts ->
                accountList.removeAllViews()
                // Rows were just cleared, so the empty text shows exactly when no row will be
                // added.
                emptyText.isVisible = accounts.isEmpty()
                accounts.forEach { account ->
                    val item = LayoutInflater.from(this@payoutAccountsLoader)
                        .inflate(R.layout.item_payout_account, accountList, false)
                    // A blank methodLabel falls back to the raw method, e.g. method "bank" with
                    // name "Main" shows "bank · Main".
                    item.findViewById<TextView>(R.id.payoutTitle).text =
                        "${account.methodLabel.ifBlank { account.method }} · ${account.accountName}"
                    item.findViewById<TextView>(R.id.payoutMeta).text = WithdrawUtils.formatPayoutMeta(account)
                    item.setOnClickListener {
                        startActivity(
                            Intent(this@payoutAccountsLoader, AddPayoutAccountActivity::class.java)
                                .putExtra("account_json", account.toJson())
                        )
                    }
                    item.findViewById<View>(R.id.payoutActionButton).setOnClickListener {
                        startActivity(
                            Intent(this@payoutAccountsLoader, AddPayoutAccountActivity::class.java)
                                .putExtra("account_json", account.toJson())
                        )
                    }
                    // Holding the row asks before deleting the account.
                    item.setOnLongClickListener { PayoutAccountClickListener(this@payoutAccountsLoader, account, 1).onClick(it); true }
                    accountList.addView(item)
                }
            }
            .onFailure { error ->
                Toast.makeText(this@payoutAccountsLoader, error.message, Toast.LENGTH_SHORT).show()
            }
    }
