/*
 * Reads the product id from the intent, awaits the product list and then the points status one
 * after the other, and clears the body before showing anything. If no listed product matches, a
 * single tappable error card is shown and nothing is stored; otherwise the product and status are
 * set on the activity, showProduct adds the image pager and cards, and the points text and redeem
 * button are set from the product's stock and the user's points.
 */
package app.chat.ui

import android.content.res.ColorStateList
import android.view.Gravity
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import app.model.PointsProduct
import com.cysara.changliao.PointsProductDetailActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the product named by the "productId" extra (the server lists products, it has no fetch by
 * id) and the user's points, then fills the detail cards and sets up the redeem button.
 */
class LoadProductLambda(
    private val activity: PointsProductDetailActivity,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A missing extra gives 0, which matches only a product whose id is 0.
        val productId = activity.intent.getLongExtra("productId", 0L)
        // A points failure alone does not stop the product from showing; it is handled further
        // down.
        val products = activity.repository.getPointsProducts()
        val status = activity.repository.getPoints()
        // Cleared before either branch, so a retry replaces the error card instead of stacking a
        // second one.
        activity.body.removeAllViews()
        val product = products.getOrNull()?.firstOrNull { it.id == productId }
        if (product == null) {
            // The listing's error message wins; if the listing succeeded but has no matching id,
            // or the message is null, the fallback text is shown.
            val reason = products.exceptionOrNull()?.message ?: "商品不存在或已下架"
            activity.addCard(activity.createCard().apply {
                gravity = Gravity.CENTER
                addView(activity.createText(reason, 15f))
                addView(activity.createText("点击重试", 13f, 0xff888888.toInt()))
                // The whole card is the tap target and hands off to PointsProductClickListener
                // kind 2.
                setOnClickListener(PointsProductClickListener(activity, 2))
            })
            activity.pointsText.text = "积分加载失败"
            return
        }
        activity.product = product
        // Null when the points request failed; later checks treat that as zero points.
        activity.status = status.getOrNull()
        showProduct(product)
        activity.pointsText.text = activity.status?.let { "我的积分 ${it.points}" }
            ?: (status.exceptionOrNull()?.message ?: "积分加载失败")
        // Unknown points count as 0. Example: 300 points against a 500-point product is not
        // enough; 500 against 500 is, since the test is >=.
        val enough = (activity.status?.points ?: 0L) >= product.points
        // Stock is checked first, so a sold-out product shows the sold-out label even when points
        // are short.
        activity.exchange.text = when {
            product.stock <= 0 -> "已售罄"
            !enough -> "积分不足"
            else -> "立即兑换"
        }
        // The button stays tappable whenever the status is known, so the redeem checks can explain
        // a refusal.
        activity.exchange.isEnabled = activity.status != null
        // Accent colour only when stock remains and points suffice; otherwise grey, even if the
        // button is enabled.
        activity.exchange.backgroundTintList = ColorStateList.valueOf(
            if (product.stock > 0 && enough) activity.accentColor else 0xffb8b8b8.toInt()
        )
    }

    private fun showProduct(product: PointsProduct) {
        if (product.images.isNotEmpty()) {
            val pager = ViewPager2(activity).apply {
                adapter = MultiTypeAdapter(ArrayList(product.images), product)
            }
            // A fixed height: the pages fill the pager, so it cannot wrap its content.
            activity.body.addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(300)).apply {
                bottomMargin = activity.dpToPx(10)
            })
        }
        activity.addCard(activity.createCard().apply {
            addView(activity.createText(product.name, 20f, bold = true))
            addView(activity.createText("${product.points} 积分", 22f, activity.accentColor, bold = true))
            // Zero or negative stock shows the sold-out text instead of a count.
            addView(activity.createText(if (product.stock > 0) "库存 ${product.stock} 件" else "已售罄", 13f, 0xff888888.toInt()))
        })
        if (product.description.isNotBlank()) {
            activity.addCard(activity.createCard().apply {
                addView(activity.createText("商品介绍", 16f, bold = true))
                addView(activity.createText(product.description, 14f, 0xff555555.toInt()))
            })
        }
    }
}
