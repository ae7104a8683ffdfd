/*
 * Fetches the orders through a new ChatService on each run, then always clears the activity's
 * content container before looking at the result, so no earlier message or card stays on screen.
 * Each order becomes a rounded card built from the activity's helpers (createMessageText, dpToPx,
 * primaryColor, secondaryColor) and is appended to the container in list order.
 */
package app.chat.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import app.data.ChatService
import com.cysara.changliao.PointsOrdersActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the user's points orders and lists them newest first as the server sends them; an empty
 * list or a failure shows a message instead.
 */
class LoadOrdersLambda(
    private val activity: PointsOrdersActivity,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the request finishes; the Result carries either the order list or the
        // error.
        val result = ChatService(activity).getPointsOrders()
        val container = activity.contentContainer()
        // Cleared before either branch runs, so a reload replaces the old cards or message instead
        // of adding to them.
        container.removeAllViews()
        // onFailure returns the same Result, so the chained onSuccess runs only when the request
        // succeeded.
        result.onFailure { error ->
            activity.showMessage("加载失败", error.message ?: "请稍后重试")
        }.onSuccess { orders ->
            if (orders.isEmpty()) {
                activity.showMessage("暂无订单", "兑换的商品会显示在这里")
                // Leaves only the onSuccess lambda; no cards are built for an empty list.
                return@onSuccess
            }
            orders.forEach { order ->
                val card = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(activity.dpToPx(16), activity.dpToPx(14), activity.dpToPx(16), activity.dpToPx(14))
                    background = GradientDrawable().apply {
                        setColor(0xffffffff.toInt())
                        cornerRadius = activity.dpToPx(12).toFloat()
                    }
                }
                // A horizontal row: the name gets width 0 with weight 1, so it takes the free
                // space and pushes the status to the right end.
                val title = LinearLayout(activity)
                title.addView(activity.createMessageText(order.productName, 16f).apply {
                    setTypeface(null, Typeface.BOLD)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // A blank status label (empty or only spaces) falls back to the raw status value.
                title.addView(activity.createMessageText(order.statusLabel.ifBlank { order.status }, 14f, activity.primaryColor))
                card.addView(title)
                card.addView(activity.createMessageText("${order.points} 积分", 14f, activity.primaryColor))
                card.addView(activity.createMessageText(
                    "${order.receiverName}  ${order.receiverPhone}\n${order.address}", 13f, activity.secondaryColor
                ))
                val time = TimeFormat.format(order.createdAt)
                // The time line is added only when TimeFormat returns non-empty text.
                if (time.isNotEmpty()) card.addView(activity.createMessageText(time, 12f, activity.secondaryColor))
                // Cards fill the width and are spaced by a 10 dp bottom margin.
                container.addView(card, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = activity.dpToPx(10) })
            }
        }
    }
}
