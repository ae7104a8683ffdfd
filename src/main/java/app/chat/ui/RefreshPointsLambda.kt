/*
 * Runs as the points mall's refresh coroutine. It first fetches the points status and applies it
 * through PointsMallActivity.applyStatus. It then fetches the product list and rebuilds
 * listContainer with one card per product. The two requests run one after the other, and a failed
 * status load does not stop the product load.
 */
package app.chat.ui

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import app.model.PointsProduct
import coil.load
import com.cysara.changliao.PointsMallActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the points status (balance, check-in state) and the products of the points mall; each
 * product card opens its detail page.
 */
class RefreshPointsLambda(
    private val activity: PointsMallActivity,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // On failure the reward label shows the error text in place of the status.
        activity.repository.getPoints()
            .onSuccess { PointsMallActivity.applyStatus(activity, it) }
            .onFailure { error ->
                activity.reward.text = error.message ?: "签到信息加载失败"
            }
        activity.repository.getPointsProducts()
            .onSuccess { products -> showProducts(products) }
            .onFailure { error -> Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show() }
    }

    private fun showProducts(products: List<PointsProduct>) {
        val list = activity.listContainer
        // Cleared first so a repeated refresh does not stack old cards under the new ones.
        list.removeAllViews()
        if (products.isEmpty()) {
            // An empty list shows a single grey hint instead of cards.
            list.addView(activity.createTextView("暂无可兑换的商品", 14f, 0xff888888.toInt()))
            return
        }
        products.forEach { product ->
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12))
                background = GradientDrawable().apply {
                    setColor(0xffffffff.toInt())
                    cornerRadius = activity.dpToPx(14).toFloat()
                }
                // Tapping a card goes to ClickDispatcher kind 9 with that product.
                setOnClickListener(ClickDispatcher(9, activity, product))
            }
            val image = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(0xfff0ece6.toInt())
            }
            // Only the first image is shown, and a product without images keeps the plain
            // background. The URL is passed through ImageUrls.resolveImageUrl before Coil loads
            // it, with the placeholder used both while loading and on error.
            product.images.firstOrNull()?.let { url ->
                image.load(ImageUrls.resolveImageUrl(url)) {
                    placeholder(com.cysara.changliao.R.drawable.image_placeholder)
                    error(com.cysara.changliao.R.drawable.image_placeholder)
                }
            }
            card.addView(image, LinearLayout.LayoutParams(activity.dpToPx(84), activity.dpToPx(84)))
            val texts = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(activity.dpToPx(12), 0, 0, 0)
            }
            texts.addView(activity.createTextView(product.name, 16f, bold = true))
            texts.addView(activity.createTextView("${product.points} 积分", 15f, activity.accentColor, bold = true))
            // A stock of zero or less reads as sold out.
            texts.addView(activity.createTextView(if (product.stock > 0) "库存 ${product.stock}" else "已售罄", 12f, 0xff888888.toInt()))
            // A width of zero with weight 1 lets the text column take all the width left after the
            // 84dp image.
            card.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            list.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = activity.dpToPx(12) })
        }
    }
}
