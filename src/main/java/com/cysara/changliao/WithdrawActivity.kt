/*
 * Every time the screen resumes, it checks the user's identity status, then fetches the wallet
 * balance and the payout accounts for the wallet scope. The balance text and the chosen account
 * are kept in public fields beside the listeners that the toolbar and the three buttons get, with
 * indices 0 to 3. A status that is not approved stops the loading and shows a dialog that cannot
 * be dismissed.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.chat.ui.WithdrawClickListener
import app.chat.ui.WithdrawDialogClickListener
import app.chat.ui.WithdrawUtils
import app.core.MoneyFormat
import app.data.AuthTokenManager
import app.data.ChatService
import app.model.PayoutAccount
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * Withdraws from the wallet of the scope given as "wallet_scope" to a saved payout account. Only a
 * user whose real-name check is approved may withdraw; others are sent to the identity screen.
 */
class WithdrawActivity : BaseActivity() {
    lateinit var repository: ChatService
    lateinit var progressBar: ProgressBar

    /** The balance as decimal text, as the server sent it. */
    @JvmField
    var availableBalance: String = "0.00"

    @JvmField
    var payoutAccounts: List<PayoutAccount> = emptyList()

    @JvmField
    var selectedAccount: PayoutAccount? = null

    /**
     * This reads the intent on every access and falls back to "personal" when the extra is absent.
     */
    val walletScope: String get() = intent.getStringExtra("wallet_scope") ?: "personal"

    /** The signed-in session's token, sent with the withdrawal. */
    fun authToken(): String? = AuthTokenManager(this).getToken()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        repository = ChatService(this)
        progressBar = findViewById(R.id.progressBar)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(WithdrawClickListener(this, 0))
        findViewById<View>(R.id.btnWithdrawAll).setOnClickListener(WithdrawClickListener(this, 1))
        findViewById<View>(R.id.accountRow).setOnClickListener(WithdrawClickListener(this, 2))
        findViewById<View>(R.id.btnSubmitWithdraw).setOnClickListener(WithdrawClickListener(this, 3))
    }

    override fun onResume() {
        super.onResume()
        // Runs again after adding a payout account, so the new account can be chosen.
        load()
    }

    fun load() {
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            // A null result does not block anything, and loading goes on to the wallet. Only a
            // status that is present and differs from "approved" stops the screen here.
            val identity = repository.getIdentityStatus()
            if (identity != null && identity.status != "approved") {
                progressBar.visibility = View.GONE
                // A "pending" status picks the under-review message, and any other status that is
                // not approved picks the general one.
                showRealNameDialog(identity.status == "pending")
                return@launch
            }
            // The wallet request and the accounts request run one after the other. When one fails,
            // a toast shows its message and the other still runs.
            repository.getWallet(walletScope).onSuccess { wallet ->
                availableBalance = wallet.balance
                findViewById<TextView>(R.id.tvAvailable).text = "可提现余额 ${MoneyFormat.formatAmount("¥", wallet.balance)}"
            }.onFailure { Toast.makeText(this@WithdrawActivity, it.message, Toast.LENGTH_SHORT).show() }
            // The list replaces the previous one completely, so an account removed elsewhere drops
            // out of the list.
            repository.getPayoutAccounts(walletScope).onSuccess { accounts ->
                payoutAccounts = accounts
                // Keeps the chosen account when it still exists, else takes the first one.
                val keep = accounts.firstOrNull { it.id == selectedAccount?.id } ?: accounts.firstOrNull()
                if (keep != null) selectAccount(keep) else showNoAccount()
            }.onFailure { Toast.makeText(this@WithdrawActivity, it.message, Toast.LENGTH_SHORT).show() }
            // The spinner hides once both requests have finished, whether they succeeded or
            // failed.
            progressBar.visibility = View.GONE
        }
    }

    fun selectAccount(account: PayoutAccount) {
        selectedAccount = account
        findViewById<TextView>(R.id.tvAccount).apply {
            // A blank methodLabel falls back to the raw method. trim() removes the spaces left
            // when the suffix is empty; for example, a method of "bank", an account name of "X"
            // and an empty suffix give "bank · X".
            text = "${account.methodLabel.ifBlank { account.method }} · ${account.accountName}  ${WithdrawUtils.formatAccountSuffix(account)}".trim()
            setTextColor(getColor(R.color.text_value))
        }
    }

    private fun showNoAccount() {
        // The selection is cleared, so with no accounts the withdraw action has no account to use.
        selectedAccount = null
        findViewById<TextView>(R.id.tvAccount).apply {
            text = "请选择收款方式 ›"
            setTextColor(getColor(R.color.muted))
        }
    }

    private fun showRealNameDialog(pending: Boolean) {
        // The dialog cannot be cancelled, so it closes only through one of its two buttons.
        AlertDialog.Builder(this)
            .setTitle("请先完成实名认证")
            .setMessage(if (pending) "实名认证审核中，审核通过后才能申请提现。" else "实名认证通过后才能申请提现。")
            .setCancelable(false)
            .setNegativeButton("稍后再说", WithdrawDialogClickListener(this, 2))
            .setPositiveButton("去实名认证", WithdrawDialogClickListener(this, 3))
            .show()
    }
}
