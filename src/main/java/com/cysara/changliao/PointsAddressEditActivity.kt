/*
 * Fills the form from a stored address JSON object when an id is given, checks the four text
 * fields on save, and writes one JSON object back through the store. A new entry gets a fresh
 * UUID; an edited one keeps its stored id. The companion's showAddressLevel redraws one level of
 * the region picker into a container. The listeners it attaches get the same names, childLists,
 * selectedIndex and container, so those lists carry the picks from one redraw to the next.
 */
package com.cysara.changliao

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.address.AddressAdapter
import app.chat.ui.AddressPickerClickListener
import app.chat.ui.AddressSelectListener
import app.chat.ui.ClickActionHandler
import app.chat.ui.ClickDispatcher
import app.chat.ui.DismissClickListener
import app.core.LayoutHelper
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Adds a shipping address, or edits the one whose id comes as "addressId". The region is picked
 * level by level (province, city, district) from the bundled region tree.
 */
class PointsAddressEditActivity : BaseActivity() {
    /**
     * Used here only for find and save of address objects, and handed to the delete button's
     * listener; it is never attached to a list.
     */
    lateinit var store: AddressAdapter

    /** The region tree, loaded on the first use of the picker. */
    var provinces: JSONArray? = null
    /**
     * Null while adding; once set from the loaded entry, save() writes under that id instead of
     * making a new one.
     */
    var addressId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_points_address_edit)
        store = AddressAdapter(this)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        val regionText = findViewById<TextView>(R.id.regionText)
        regionText.setOnClickListener(ClickDispatcher(7, this, regionText))
        // A missing extra and an id the store cannot find both give null, so either case opens the
        // screen in add mode.
        val existing = intent.getStringExtra("addressId")?.let { store.find(it) }
        if (existing != null) {
            // Read from the stored object rather than the extra, so the id written back is the one
            // the store itself holds.
            addressId = existing.optString("id")
            findViewById<EditText>(R.id.nameInput).setText(existing.optString("name"))
            findViewById<EditText>(R.id.phoneInput).setText(existing.optString("phone"))
            regionText.text = existing.optString("region")
            findViewById<EditText>(R.id.detailInput).setText(existing.optString("detail"))
            // optBoolean gives false when the entry has no "default" key.
            findViewById<CheckBox>(R.id.defaultCheck).isChecked = existing.optBoolean("default")
            // The delete button is made visible only for an existing entry, so an address that was
            // never saved has no delete action.
            findViewById<View>(R.id.deleteButton).apply {
                visibility = View.VISIBLE
                setOnClickListener(ClickActionHandler(existing.optString("id"), this@PointsAddressEditActivity, store, 2))
            }
        } else {
            // Only add mode sets a title; edit mode keeps the one from the layout.
            toolbar.title = "新增收货地址"
        }
        val saveButton = findViewById<View>(R.id.saveButton)
        saveButton.setOnClickListener { save() }
        LayoutHelper.applyInsets(this, listOf(toolbar), saveButton)
    }

    /**
     * Reads the trimmed form fields and saves only when all of them pass; otherwise it shows one
     * message and stays open.
     */
    private fun save() {
        val name = findViewById<EditText>(R.id.nameInput).text.toString().trim()
        val phone = findViewById<EditText>(R.id.phoneInput).text.toString().trim()
        val region = findViewById<TextView>(R.id.regionText).text.toString().trim()
        val detail = findViewById<EditText>(R.id.detailInput).text.toString().trim()
        // Checks run top to bottom and only the first failure is reported; an empty name with a
        // bad phone number reports only the name.
        val problem = when {
            name.isEmpty() -> "请输入收货人"
            // The whole trimmed text must be 1 followed by ten digits: "13800138000" passes, while
            // "+8613800138000" or a ten-digit number fails.
            !Regex("1\\d{10}").matches(phone) -> "请输入正确的手机号码"
            region.isEmpty() -> "请选择所在地区"
            detail.isEmpty() -> "请输入详细地址"
            else -> null
        }
        if (problem != null) {
            showMessage(problem)
            return
        }
        // The object is built fresh from the form, so it holds only these six keys, whatever else
        // the old entry had.
        store.save(JSONObject().apply {
            // Adding and editing go through the same save call; only the id tells them apart.
            put("id", addressId ?: UUID.randomUUID().toString())
            put("name", name)
            put("phone", phone)
            put("region", region)
            put("detail", detail)
            put("default", findViewById<CheckBox>(R.id.defaultCheck).isChecked)
        })
        showMessage("地址已保存")
        // The address list reads the store again in its onResume, so it shows this change after
        // finish.
        finish()
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        @JvmField
        val INIT_FLAG = 0

        /**
         * Draws level [depth] of the region picker into [container]: a row with a back arrow and
         * the names picked so far (tap one to pick that level again), then the choices of this
         * level, which are childLists[depth]. names holds the picks of the levels above.
         */
        @JvmStatic
        fun showAddressLevel(
            selectedIndex: Ref.IntRef,
            container: LinearLayout,
            activity: PointsAddressEditActivity,
            title: String,
            names: MutableList<String>,
            childLists: MutableList<JSONArray>,
            dialog: Dialog,
            callback: (String) -> Unit,
            depth: Int,
        ) {
            // A depth with no matching list (for example 2 when childLists holds two lists)
            // returns at once and leaves the old views in place.
            if (depth < 0 || depth >= childLists.size) return
            // Records the level now on screen in the holder that the listeners share.
            selectedIndex.element = depth
            // Each level redraws the whole container rather than updating views in place.
            container.removeAllViews()
            val density = activity.resources.displayMetrics.density
            // Converts dp to pixels, truncating; 40 at a density of 2.75 gives 110.
            fun px(value: Int) = (value * density).toInt()

            val header = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(px(8), px(8), px(8), px(8))
            }
            // At depth 0 the back arrow has no text and no listener, so it only keeps the title in
            // line.
            header.addView(TextView(activity).apply {
                text = if (depth > 0) "‹" else ""
                textSize = 26f
                gravity = Gravity.CENTER
                if (depth > 0) {
                    setOnClickListener(AddressPickerClickListener(depth, selectedIndex, container, activity, title, names, childLists, dialog, callback, 1))
                }
            }, LinearLayout.LayoutParams(px(40), px(40)))
            header.addView(TextView(activity).apply {
                text = title
                textSize = 17f
                setTextColor(activity.getColor(R.color.app_text_primary))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            header.addView(TextView(activity).apply {
                text = "✕"
                textSize = 18f
                gravity = Gravity.CENTER
                contentDescription = "关闭"
                setOnClickListener(DismissClickListener(dialog, 0))
            }, LinearLayout.LayoutParams(px(40), px(40)))
            container.addView(header)

            // The picks above this level, each one a tab back to its own level.
            val tabs = LinearLayout(activity).apply { setPadding(px(16), 0, px(16), px(8)) }
            // Draws depth + 1 tabs: at depth 2 with names [A, B] it shows A, B and then the
            // placeholder for the level being picked.
            for (level in 0..depth) {
                // Only levels above the current one that also have a name count as picked, which
                // keeps names[level] in range when names is shorter than depth.
                val picked = level < depth && level < names.size
                tabs.addView(TextView(activity).apply {
                    text = if (picked) names[level] else "请选择"
                    textSize = 14f
                    setPadding(0, 0, px(16), 0)
                    setTextColor(activity.getColor(if (picked) R.color.text_value else R.color.app_primary))
                    if (picked) {
                        // Each tab's listener gets its own level, not the current depth.
                        setOnClickListener(AddressPickerClickListener(level, selectedIndex, container, activity, title, names, childLists, dialog, callback, 0))
                    }
                })
            }
            container.addView(tabs)

            val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // The choices of this level; each node shows its "name" and is passed as a whole to
            // the row's listener.
            val choices = childLists[depth]
            for (i in 0 until choices.length()) {
                val node = choices.getJSONObject(i)
                rows.addView(TextView(activity).apply {
                    text = node.optString("name")
                    textSize = 16f
                    setTextColor(activity.getColor(R.color.app_text_primary))
                    setPadding(px(16), px(12), px(16), px(12))
                    setOnClickListener(AddressSelectListener(names, depth, childLists, node, callback, dialog, selectedIndex, container, activity, title))
                })
            }
            // The rows scroll inside a fixed height of 360dp, however many choices there are.
            container.addView(ScrollView(activity).apply { addView(rows) }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, px(360)
            ))
        }
    }
}
