/*
 * Builds a product detail screen in code. It has a white top bar, a scrollable body that cards are
 * added to, and a fixed footer with a points line and an exchange button. onCreate only creates
 * the views. On every resume, loadProduct clears status, disables the button and launches
 * LoadProductLambda in lifecycleScope. product and status are @JvmField, so they are plain public
 * fields with no getters or setters.
 */
package com.cysara.changliao

import androidx.core.view.ViewCompat
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.SystemBarsInsetsListener
import app.chat.ui.LoadProductLambda
import app.chat.ui.PointsProductClickListener
import app.data.ChatService
import app.model.PointsProduct
import app.model.UserPoints
import base.BaseActivity
import kotlinx.coroutines.launch

class PointsProductDetailActivity : BaseActivity() {

    lateinit var repository: ChatService
    lateinit var body: LinearLayout
    lateinit var pointsText: TextView
    lateinit var exchange: Button
    @JvmField
    var product: PointsProduct? = null
    @JvmField
    var status: UserPoints? = null
    val accentColor = 0xffbf2329.toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xfff6f4f1.toInt())
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, SystemBarsInsetsListener(16))
        root.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(Color.WHITE)
                addView(
                    createText("‹", 34f, bold = false).apply {
                        gravity = Gravity.CENTER
                        contentDescription = "返回"
                        setOnClickListener { finish() }
                    },
                    LinearLayout.LayoutParams(dpToPx(56), dpToPx(52))
                )
                addView(createText("商品详情", 20f, bold = true))
            }
        )
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply { addView(body) }
        // Height 0 with weight 1 makes the scroll area take the space between the top bar and the
        // footer, which keeps the footer at the bottom.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))

        val footer = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10))
            setBackgroundColor(Color.WHITE)
        }
        pointsText = createText("积分加载中…", 14f, 0xff888888.toInt(), bold = false)
        footer.addView(pointsText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        exchange = Button(this).apply {
            text = "加载中…"
            isAllCaps = false
            setTextColor(Color.WHITE)
            textSize = 17f
            backgroundTintList = ColorStateList.valueOf(accentColor)
            // Starts disabled, and loadProduct disables it again on each resume before the new
            // load.
            isEnabled = false
            setOnClickListener(PointsProductClickListener(this@PointsProductDetailActivity, 1))
        }
        footer.addView(exchange, LinearLayout.LayoutParams(dpToPx(160), dpToPx(52)))
        root.addView(footer)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        loadProduct()
    }

    /**
     * Adds a full-width card to body with a 10 dp gap below it. Cards stack in the order this is
     * called.
     */
    fun addCard(view: View) {
        body.addView(
            view,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(10)
            }
        )
    }

    fun loadProduct() {
        // Clearing status first means the snapshot from an earlier resume is not kept while the
        // new one is fetched.
        status = null
        exchange.isEnabled = false
        lifecycleScope.launch(block = LoadProductLambda(this, null))
    }

    /**
     * Truncates toward zero: 10 dp at density 2.625 is 26.25, which gives 26 px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Returns a new vertical white panel with 20 dp padding on every side. It is not attached to
     * anything; pass it to addCard to show it.
     */
    fun createCard(): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20))
        card.setBackgroundColor(Color.WHITE)
        return card
    }

    /**
     * size is in sp. When bold is false the typeface is left as it is.
     */
    fun createText(
        text: String,
        size: Float,
        color: Int = 0xff26262b.toInt(),
        bold: Boolean = false
    ): TextView {
        val view = TextView(this)
        view.text = text
        view.textSize = size
        view.setTextColor(color)
        if (bold) {
            view.setTypeface(null, Typeface.BOLD)
        }
        return view
    }

    /**
     * Short-duration toast tied to this activity's context.
     */
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
