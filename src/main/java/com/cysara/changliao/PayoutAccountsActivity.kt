package com.cysara.changliao

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.chat.ui.PayoutAccountsClickListener
import app.chat.ui.payoutAccountsLoader
import app.data.ChatService
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * The payout accounts of one wallet scope (extra "wallet_scope", "personal" by default): tap a row
 * to edit it, hold it to delete it, or add a new one.
 */
class PayoutAccountsActivity : BaseActivity() {
    lateinit var repository: ChatService
    lateinit var accountList: LinearLayout
    lateinit var emptyText: TextView

    @JvmField
    val walletScope: Lazy<String> = lazy { intent.getStringExtra("wallet_scope") ?: "personal" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payout_accounts)
        repository = ChatService(this)
        accountList = findViewById(R.id.accountList)
        emptyText = findViewById(R.id.emptyText)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(PayoutAccountsClickListener(this, 0))
        findViewById<TextView>(R.id.addButton).setOnClickListener(PayoutAccountsClickListener(this, 1))
    }

    override fun onResume() {
        super.onResume()
        // Reloads after the form closes, so added or edited accounts show at once.
        reload()
    }

    fun reload() {
        lifecycleScope.launch { payoutAccountsLoader() }
    }
}
