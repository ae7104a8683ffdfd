package app.address

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ClickActionHandler
import app.chat.ui.ClickDispatcher
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shipping addresses of the points mall, kept on the device (there is no address API), and
 * the list adapter that shows them. Each address is a JSON object with "id", "name", "phone",
 * "region", "detail" and "default". The address chosen for checkout is stored under "selected";
 * without a choice the default address is used.
 */
class AddressAdapter(private val context: Context) : RecyclerView.Adapter<AddressAdapter.Holder>() {
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val items: MutableList<JSONObject> = load()

    fun load(): MutableList<JSONObject> {
        val array = JSONArray(prefs.getString(KEY_ITEMS, "[]"))
        return MutableList(array.length()) { array.getJSONObject(it) }
    }

    /** Replaces and stores the whole list, then redraws it. */
    fun setItems(list: List<JSONObject>) {
        val copy = list.toList()
        items.clear()
        items.addAll(copy)
        prefs.edit().putString(KEY_ITEMS, JSONArray(copy).toString()).apply()
        notifyDataSetChanged()
    }

    fun find(id: String): JSONObject? = items.firstOrNull { it.optString("id") == id }

    /**
     * Adds the address, or replaces the one with the same id. A default address clears the flag on
     * the others, and the first address saved becomes the default.
     */
    fun save(address: JSONObject) {
        val id = address.optString("id")
        val list = items.filter { it.optString("id") != id }.toMutableList()
        if (list.isEmpty()) address.put("default", true)
        if (address.optBoolean("default")) list.forEach { it.put("default", false) }
        val index = items.indexOfFirst { it.optString("id") == id }
        if (index in 0..list.size) list.add(index, address) else list.add(address)
        setItems(list)
    }

    fun remove(id: String) {
        setItems(items.filter { it.optString("id") != id })
        if (prefs.getString(KEY_SELECTED, null) == id) prefs.edit().remove(KEY_SELECTED).apply()
    }

    fun selectedAddress(): JSONObject? {
        val selected = prefs.getString(KEY_SELECTED, null)
        return items.firstOrNull { it.optString("id") == selected } ?: items.firstOrNull { it.optBoolean("default") }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val density = parent.resources.displayMetrics.density
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * density).toInt()
            setPadding(pad, (12 * density).toInt(), pad, (12 * density).toInt())
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return Holder(row)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val address = items[position]
        val isDefault = address.optBoolean("default")
        holder.nameText.text = "${address.optString("name")}  ${address.optString("phone")}"
        holder.addressText.text = "${address.optString("region")} ${address.optString("detail")}".trim()
        holder.defaultText.text = if (isDefault) "默认地址" else "设为默认"
        holder.defaultText.setTextColor(context.getColor(if (isDefault) R.color.app_primary else R.color.muted))
        val activity = context as? PointsAddressActivity ?: return
        // Tapping the row picks it for checkout; the two links edit it or make it the default.
        holder.itemView.setOnClickListener(ClickActionHandler(this, address, activity, 1))
        holder.editText.setOnClickListener(ClickDispatcher(6, activity, address))
        holder.defaultText.setOnClickListener(
            if (isDefault) null else app.clicks.ClickDispatcher(3, items, this, activity, address)
        )
    }

    class Holder(val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        val nameText = TextView(row.context).apply {
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(row.context.getColor(R.color.app_text_primary))
        }
        val addressText = TextView(row.context).apply {
            textSize = 14f
            setTextColor(row.context.getColor(R.color.text_value))
        }
        val defaultText = TextView(row.context).apply { textSize = 13f }
        val editText = TextView(row.context).apply {
            textSize = 13f
            text = "编辑"
            setTextColor(row.context.getColor(R.color.app_primary))
        }

        init {
            row.addView(nameText)
            row.addView(addressText)
            val actions = LinearLayout(row.context).apply { setPadding(0, (8 * row.resources.displayMetrics.density).toInt(), 0, 0) }
            actions.addView(defaultText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            actions.addView(editText)
            row.addView(actions)
        }
    }

    companion object {
        const val PREFS_NAME = "points_addresses"
        const val KEY_ITEMS = "addresses"
        const val KEY_SELECTED = "selected"
    }
}
