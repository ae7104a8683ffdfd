package app.chat.ui

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.RedPacketActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * One digit key of the pay password keypad. Each tap adds the digit and fills one more dot; the
 * sixth digit sends the red packet with that PIN. While the payment runs, [busy] blocks every key
 * and both dialog buttons. A failed payment clears the PIN and shows the reason in [hint].
 */
class PayPinDigitListener(
    private val digit: Char,
    private val busy: Ref.BooleanRef,
    private val entered: StringBuilder,
    private val hint: TextView,
    private val activity: RedPacketActivity,
    private val amount: String,
    private val count: Int,
    private val memo: String,
    private val dialog: Dialog,
    private val dots: List<TextView>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (busy.element || entered.length >= PIN_LENGTH) return
        entered.append(digit)
        hint.text = ""
        RedPacketActivity.renderPasswordDots(ArrayList(dots), entered)
        if (entered.length < PIN_LENGTH) return
        busy.element = true
        activity.setLoading(true)
        val pin = entered.toString()
        val onError: PaymentErrorCallback = { message ->
            busy.element = false
            entered.setLength(0)
            RedPacketActivity.renderPasswordDots(ArrayList(dots), entered)
            hint.text = message
        }
        activity.lifecycleScope.launch {
            redPacketSendJob(activity, pin, count, amount, memo, dialog, onError)
        }
    }

    companion object {
        const val PIN_LENGTH = 6
    }
}
