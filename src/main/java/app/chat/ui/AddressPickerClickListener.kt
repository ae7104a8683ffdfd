/*
 * Click listener that redraws the address picker by passing its stored arguments back to
 * PointsAddressEditActivity.showAddressLevel. Mode 0 forwards index unchanged, and any other mode
 * forwards index minus one, so index 3 is sent as 2.
 */
package app.chat.ui

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import com.cysara.changliao.PointsAddressEditActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Holds every argument showAddressLevel needs, so a click can redraw the picker.
 */
class AddressPickerClickListener(
    private val index: Int,
    private val selectedIndex: Ref.IntRef,
    private val layout: LinearLayout,
    private val activity: PointsAddressEditActivity,
    private val title: String,
    private val names: MutableList<String>,
    private val childLists: MutableList<JSONArray>,
    private val dialog: Dialog,
    private val callback: (String) -> Unit,
    private val mode: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            // selectedIndex is a mutable holder, so a value written through it is seen by every
            // other holder of the same instance.
            0 -> PointsAddressEditActivity.showAddressLevel(
                selectedIndex, layout, activity, title, names, childLists, dialog, callback, index,
            )
            else -> PointsAddressEditActivity.showAddressLevel(
                selectedIndex, layout, activity, title, names, childLists, dialog, callback, index - 1,
            )
        }
    }
}
