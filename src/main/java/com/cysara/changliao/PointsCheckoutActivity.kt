/*
 * Loads the mall's product list in a coroutine and looks up the product with the given id. Only a
 * found product sets the submit button's listener and enables the button. The address block is
 * read again from the address store in every onResume, so an address picked on another screen
 * shows when this one comes back.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.address.AddressAdapter
import app.chat.ui.ClickDispatcher
import app.clicks.ClickHandler
import app.core.LayoutHelper
import app.data.ChatService
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * Confirms the redemption of the product given as "productId": shows the shipping address (tap to
 * change it) and submits the order.
 */
class PointsCheckoutActivity : BaseActivity() {
    lateinit var repository: ChatService
    lateinit var submit: Button
    var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_points_checkout)
        repository = ChatService(this)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        submit = findViewById(R.id.submitButton)
        findViewById<View>(R.id.addressRow).setOnClickListener(ClickHandler(11, this))
        LayoutHelper.applyInsets(this, listOf(toolbar), submit)
        loadProduct()
    }

    override fun onResume() {
        super.onResume()
        // Picking an address on the address page comes back here.
        showAddress()
    }

    private fun showAddress() {
        // A new AddressAdapter is made on each call; only its selected address is read.
        val address = AddressAdapter(this).selectedAddress()
        val name = findViewById<TextView>(R.id.addressName)
        val detail = findViewById<TextView>(R.id.addressDetail)
        if (address == null) {
            name.text = "请选择收货地址 ›"
            detail.visibility = View.GONE
        } else {
            name.text = "${address.optString("name")}  ${address.optString("phone")}"
            // The trim drops the joining space when region or detail is empty.
            detail.text = "${address.optString("region")} ${address.optString("detail")}".trim()
            detail.visibility = View.VISIBLE
        }
    }

    /** Finds the product in the mall's list (there is no fetch by id) and arms the submit button. */
    private fun loadProduct() {
        // A missing extra gives 0, which shows the not-found text unless some product has id 0.
        val productId = intent.getLongExtra("productId", 0L)
        lifecycleScope.launch {
            // getPointsProducts returns a Result: a success checks the list and a failure shows
            // its message as a toast.
            repository.getPointsProducts().onSuccess { products ->
                val product = products.firstOrNull { it.id == productId }
                if (product == null) {
                    findViewById<TextView>(R.id.productName).text = "商品不存在或已下架"
                    // This return skips setting the listener and enabling the button, so the
                    // button stays as the layout left it.
                    return@onSuccess
                }
                findViewById<TextView>(R.id.productName).text = product.name
                findViewById<TextView>(R.id.productPoints).text = "${product.points} 积分"
                submit.setOnClickListener(ClickDispatcher(8, this@PointsCheckoutActivity, product))
                // Enabled only after the listener is set, so a tap always has a product.
                submit.isEnabled = true
            }.onFailure { showMessage(it.message ?: "商品加载失败") }
        }
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
