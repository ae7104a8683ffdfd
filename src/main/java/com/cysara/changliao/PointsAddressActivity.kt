package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.address.AddressAdapter
import app.core.LayoutHelper
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar

/**
 * The saved shipping addresses: tap one to use it for the order, or edit, add, or choose the
 * default address.
 */
class PointsAddressActivity : BaseActivity() {
    lateinit var adapter: AddressAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_points_address)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        adapter = AddressAdapter(this)
        findViewById<RecyclerView>(R.id.addressList).apply {
            layoutManager = LinearLayoutManager(this@PointsAddressActivity)
            adapter = this@PointsAddressActivity.adapter
        }
        val addButton = findViewById<View>(R.id.addButton)
        addButton.setOnClickListener { startActivity(Intent(this, PointsAddressEditActivity::class.java)) }
        LayoutHelper.applyInsets(this, listOf(toolbar), addButton)
    }

    override fun onResume() {
        super.onResume()
        // The edit screen writes to the same store, so the list is read again on return.
        adapter.setItems(adapter.load())
        onAddressesChanged()
    }

    /** Called after the list changed here (a new default); shows the empty text when none is left. */
    fun onAddressesChanged() {
        findViewById<View>(R.id.emptyText).visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}
