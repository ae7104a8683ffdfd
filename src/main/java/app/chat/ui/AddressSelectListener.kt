/*
 * Handles a tap on one entry at a given depth of a nested JSON address tree. The shared names and
 * childLists hold the path picked so far and the child arrays for each level. A node with
 * non-empty children pushes them and asks showAddressLevel to draw depth + 1. A leaf passes the
 * space-joined names to callback.
 */
package app.chat.ui

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import com.cysara.changliao.PointsAddressEditActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** 地址选择的一级点击：截断到当前层级后记录所选项，有下级则展示下一级，否则回传完整地址。 */
class AddressSelectListener(
    val names: MutableList<String>,
    val depth: Int,
    val childLists: MutableList<JSONArray>,
    val node: JSONObject,
    val callback: (String) -> Unit,
    val dialog: Dialog,
    val selectedIndex: Ref.IntRef,
    val container: LinearLayout,
    val activity: PointsAddressEditActivity,
    val title: String,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Trimming drops picks from deeper levels when the user taps a shallower one. For example,
        // at depth 1 with names [A, B, C], the list becomes [A] before the new name is appended.
        while (names.size > depth) names.removeAt(names.lastIndex); while (childLists.size > depth + 1) childLists.removeAt(childLists.lastIndex)
        // The return inside let skips both callback and dismiss, so the dialog stays open for the
        // next level.
        names += node.getString("name"); node.optJSONArray("children")?.takeIf { it.length() > 0 }?.let { childLists += it; PointsAddressEditActivity.showAddressLevel(selectedIndex, container, activity, title, names, childLists, dialog, callback, depth + 1); return }; callback(names.joinToString(" "))
        dialog.dismiss()
    }
}
