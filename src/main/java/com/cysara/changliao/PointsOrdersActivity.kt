/*
 * Shows the user's points orders in the list layout inherited from ListBaseActivity. Each resume
 * calls loadOrders, which clears contentContainer, shows a loading message through showMessage and
 * then launches LoadOrdersLambda in lifecycleScope.
 */
package com.cysara.changliao

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import androidx.lifecycle.lifecycleScope
import app.chat.ui.ListBaseActivity
import app.chat.ui.LoadOrdersLambda
import kotlinx.coroutines.launch

class PointsOrdersActivity : ListBaseActivity() {

    val secondaryColor = 0xff8b909a.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleText("我的积分订单")
    }

    override fun onResume() {
        super.onResume()
        loadOrders()
    }

    fun loadOrders() {
        // Clearing first means a reload on resume does not stack a new loading message under
        // earlier content.
        contentContainer().removeAllViews()
        showMessage("正在加载", "请稍候，正在获取您的积分订单")
        lifecycleScope.launch(block = LoadOrdersLambda(this, null))
    }

    /**
     * Builds one centered empty-state block: a symbol in primaryColor, a bold title and a centered
     * detail line in secondaryColor.
     */
    fun showMessage(title: String, detail: String) {
        val container = createEmptyContainer().apply {
            gravity = Gravity.CENTER
            setPadding(dpToPx(20), dpToPx(48), dpToPx(20), dpToPx(48))
            addView(createMessageText("◇", 36f, primaryColor))
            addView(createMessageText(title, 17f).apply {
                setTypeface(null, Typeface.BOLD)
            })
            addView(createMessageText(detail, 13f, secondaryColor).apply {
                gravity = Gravity.CENTER
            })
        }
        addEmptyState(container)
    }

}
