/*
 * Keeps, in a SharedPreferences string set, the ids of users whose commission is shown, as decimal
 * text. The screen shows one switch for each user stored in UserBalanceStore. Each switch writes
 * its change at once through setCommissionEnabled, and ChatUserBalanceActivity reads the same set
 * when it builds its list.
 */
package com.cysara.changliao

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * Commission management (opened by a long press in the balance screen): one switch per user whose
 * balances are known, saying whether that user's commission is shown.
 */
class LongPressManageActivity : BaseActivity() {
    companion object {
        private const val PREFS = "im_commission"
        private const val KEY = "enabled_peer_ids"

        /** The user ids (decimal text) whose commission is enabled. */
        @JvmStatic
        fun getCommissionEnabledPeerIds(context: Context): Set<String> =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, emptySet()).orEmpty().toSet()

        @JvmStatic
        fun setCommissionEnabled(context: Context, userId: Long, enabled: Boolean) {
            // A fresh mutable copy is edited, so the set returned by SharedPreferences is never
            // changed in place.
            val ids = getCommissionEnabledPeerIds(context).toMutableSet()
            // Adding an id already present, or removing one that is absent, leaves the set as it
            // was.
            if (enabled) ids.add(userId.toString()) else ids.remove(userId.toString())
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, ids).apply()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_long_press_manage)
        findViewById<MaterialToolbar>(R.id.manage_toolbar).setNavigationOnClickListener { finish() }
        val peers = UserBalanceStore.load(this)
        val enabled = getCommissionEnabledPeerIds(this)
        findViewById<TextView>(R.id.manage_empty).visibility = if (peers.isEmpty()) View.VISIBLE else View.GONE
        val list = findViewById<LinearLayout>(R.id.manage_list)
        peers.forEach { peer ->
            list.addView(MaterialSwitch(this).apply {
                // A user with a blank name is labelled by id.
                text = peer.displayName.ifBlank { peer.userId.toString() }
                isChecked = peer.userId.toString() in enabled
                // The listener is attached after isChecked is set, so loading the initial state
                // writes nothing.
                setOnCheckedChangeListener { _, checked -> setCommissionEnabled(this@LongPressManageActivity, peer.userId, checked) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
