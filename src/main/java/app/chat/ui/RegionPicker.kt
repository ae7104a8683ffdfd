package app.chat.ui

import android.app.Dialog
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.cysara.changliao.PointsAddressEditActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Opens the region picker on the loaded region tree; the full pick ("省 市 区") is written into
 * [target]. Kind 0 is the address editor's region field.
 */
class RegionPicker(
    private val activity: PointsAddressEditActivity,
    private val target: TextView,
    private val kind: Int,
) : (JSONArray) -> Unit {

    override fun invoke(provinces: JSONArray) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        dialog.setContentView(container)
        PointsAddressEditActivity.showAddressLevel(
            Ref.IntRef(), container, activity, "选择所在地区", mutableListOf(), mutableListOf(provinces),
            dialog, { region -> target.text = region }, 0,
        )
        dialog.show()
    }
}
