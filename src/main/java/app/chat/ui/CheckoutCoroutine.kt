/*
 * Runs as a coroutine body on the checkout screen: it builds an order request from the stored
 * address JSON and sends it through the repository. On success the orders screen replaces
 * checkout. The submitting flag and the button are reset only on failure, since success finishes
 * the screen.
 */
package app.chat.ui

import android.content.Intent
import app.model.CreatePointsOrderRequest
import app.model.PointsProduct
import com.cysara.changliao.PointsCheckoutActivity
import com.cysara.changliao.PointsOrdersActivity
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Places the points order for [product] to the chosen address, then shows the orders. A failure
 * unlocks the submit button for another try.
 */
class CheckoutCoroutine(
    private val activity: PointsCheckoutActivity,
    private val product: PointsProduct,
    private val address: JSONObject,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Region and detail are joined with a space and trimmed, so an empty region leaves just
        // the detail. Missing keys read as empty strings through optString.
        val request = CreatePointsOrderRequest(
            productId = product.id,
            receiverName = address.optString("name"),
            receiverPhone = address.optString("phone"),
            address = "${address.optString("region")} ${address.optString("detail")}".trim(),
        )
        activity.repository.createPointsOrder(request)
            .onSuccess {
                activity.showMessage("兑换成功")
                activity.startActivity(Intent(activity, PointsOrdersActivity::class.java))
                // Finishing removes checkout from the back stack, so going back from the orders
                // list does not reopen an order that was already placed.
                activity.finish()
            }
            .onFailure { error ->
                activity.submitting = false
                activity.submit.isEnabled = true
                activity.submit.text = "提交订单"
                activity.showMessage(error.message ?: "兑换失败")
            }
    }
}
