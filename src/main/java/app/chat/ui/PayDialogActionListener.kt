package app.chat.ui

import android.app.Dialog
import android.content.ContextWrapper
import android.view.View
import com.cysara.changliao.RedPacketActivity
import kotlin.jvm.internal.Ref

/**
 * The two text buttons of the pay password keypad: kind 0 closes it, kind 1 ("忘记密码") closes it
 * and opens the payment password form of the red packet screen. Both do nothing while a payment
 * is running.
 */
class PayDialogActionListener(
    private val busy: Ref.BooleanRef,
    private val dialog: Dialog,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (busy.element) return
        dialog.dismiss()
        when (kind) {
            0 -> Unit
            else -> redPacketActivity()?.showPasswordSetup()
        }
    }

    /** The dialog's context wraps the activity that built the keypad. */
    private fun redPacketActivity(): RedPacketActivity? =
        generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }
            .firstNotNullOfOrNull { it as? RedPacketActivity }
}
