/*
 * Fills the header with one user's balance, frozen balance and commission, using the record
 * UserBalanceStore holds for the id passed in. Below it is a list of the peers that were parcelled
 * into the intent. onCreate reads the extras once and calls show. onResume rebuilds the peer list
 * each time, so commission switches changed in LongPressManageActivity take effect on return.
 * Tapping a peer calls show with that peer's parcelled record instead of the stored one.
 */
package com.cysara.changliao

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar

/**
 * Shows another user's balances as loaded on the user card (admin view), and the other users
 * whose balances were loaded before; tapping one shows it, a long press opens commission
 * management.
 */
class ChatUserBalanceActivity : BaseActivity() {
    companion object {
        const val EXTRA_PEER_USER_ID = "peer_user_id"
        const val EXTRA_PEER_DISPLAY_NAME = "peer_display_name"
        const val EXTRA_PEER_IS_COMMISSION_ENABLED = "peer_is_commission_enabled"
        const val EXTRA_PEER_LIST = "peer_list"
    }

    private var peers: List<UserBalanceInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_user_balance)
        findViewById<MaterialToolbar>(R.id.balance_toolbar).setNavigationOnClickListener { finish() }
        // The typed getParcelableArrayListExtra overload exists only from API 33; older releases
        // use the deprecated untyped one. A missing extra gives an empty list.
        @Suppress("DEPRECATION")
        peers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(EXTRA_PEER_LIST, UserBalanceInfo::class.java)
        } else {
            intent.getParcelableArrayListExtra(EXTRA_PEER_LIST)
        }.orEmpty()
        // A missing id reads as 0. Unless a stored record has id 0, no record matches and every
        // amount shows dashes.
        val userId = intent.getLongExtra(EXTRA_PEER_USER_ID, 0L)
        val current = UserBalanceStore.load(this).firstOrNull { it.userId == userId }
        // A blank or absent name extra falls back to the stored record's name, else the empty
        // string; show then uses the id as the title.
        val name = intent.getStringExtra(EXTRA_PEER_DISPLAY_NAME)?.takeIf { it.isNotBlank() } ?: current?.displayName.orEmpty()
        show(userId, name, current, intent.getBooleanExtra(EXTRA_PEER_IS_COMMISSION_ENABLED, false))
    }

    override fun onResume() {
        super.onResume()
        showPeers()
    }

    private fun show(userId: Long, name: String, info: UserBalanceInfo?, commissionEnabled: Boolean) {
        findViewById<TextView>(R.id.balance_peer_name).text = name
        // With no record each amount reads ¥--; stored values are appended as they are, without
        // number formatting.
        findViewById<TextView>(R.id.balance_amount).text = "余额：¥" + (info?.balance ?: "--")
        findViewById<TextView>(R.id.balance_freeze).text = "冻结：¥" + (info?.freezeBalance ?: "--")
        findViewById<TextView>(R.id.balance_commission).apply {
            text = "佣金：¥" + (info?.commission ?: "--")
            visibility = if (commissionEnabled) View.VISIBLE else View.GONE
        }
        title = name.ifBlank { userId.toString() }
    }

    private fun showPeers() {
        val enabled = LongPressManageActivity.getCommissionEnabledPeerIds(this)
        val list = findViewById<LinearLayout>(R.id.balance_peer_list)
        list.removeAllViews()
        // 12dp converted to pixels, for example 24 px at density 2.0.
        val padding = (12 * resources.displayMetrics.density).toInt()
        // The rows are cleared first because this runs on every resume; without that, each return
        // would append a second copy of every peer.
        peers.forEach { peer ->
            list.addView(TextView(this).apply {
                text = "${peer.displayName}　余额 ¥${peer.balance}"
                textSize = 15f
                setPadding(0, padding, 0, padding)
                // The enabled set was read when this list was built, so it is as current as the
                // last onResume.
                setOnClickListener { show(peer.userId, peer.displayName, peer, peer.userId.toString() in enabled) }
                setOnLongClickListener {
                    startActivity(Intent(this@ChatUserBalanceActivity, LongPressManageActivity::class.java))
                    true
                }
            })
        }
    }
}
