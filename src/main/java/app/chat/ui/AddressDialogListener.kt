package app.chat.ui

import android.content.DialogInterface
import app.address.AddressAdapter
import com.cysara.changliao.PointsAddressEditActivity

/**
 * The confirm button of the delete-address dialog (kind 0): removes the address and leaves the
 * editor.
 */
class AddressDialogListener(
    private val adapter: AddressAdapter,
    private val activity: PointsAddressEditActivity,
    private val addressId: String,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                adapter.remove(addressId)
                activity.showMessage("地址已删除")
                activity.finish()
            }
        }
    }
}
