/*
 * Handles every click on the red packet screen with one listener class, choosing behaviour by the
 * action code it was built with: 0 closes the screen, 1 opens the type picker, 2 starts the member
 * picker, 3 opens password setup, and any other code submits. Submitting either saves a new
 * six-digit pay password or validates the red packet form and opens a full-screen PIN keypad. The
 * keypad's digit, delete, close and reset listeners all share one entered-digit buffer, one busy
 * flag and the six dot views, so they act as a single input.
 */
package app.chat.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.clicks.ClickDispatcher
import kotlinx.coroutines.launch
import androidx.appcompat.app.AlertDialog
import com.cysara.changliao.R
import com.cysara.changliao.RedPacketActivity
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.internal.Ref

class RedPacketClickListener(
    @JvmField val activity: RedPacketActivity, @JvmField val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> activity.finish()
            1 -> {
                AlertDialog.Builder(activity).setTitle(
                    "\u7ea2\u5305\u7c7b\u578b"
                ).setItems(
                    arrayOf<CharSequence>("\u666e\u901a\u7ea2\u5305",
                        "\u4e13\u5c5e\u7ea2\u5305"),
                    ClickActionListener(8, activity)
                ).show()
            }
            // A missing "room_id" extra is passed on as an empty string.
            2 -> activity.lifecycleScope.launch(block = RedPacketMemberPicker(activity, activity.intent.getStringExtra("room_id").orEmpty(), null))
            3 -> activity.showPasswordSetup()
            else -> if (activity.passwordSetupMode) {
                val newPassword = activity.findViewById<EditText>(R.id.et_pay_password).text.toString().trim()
                val confirmPassword = activity.findViewById<EditText>(R.id.et_pay_password_confirm).text.toString().trim()
                val currentPassword = activity.findViewById<EditText>(R.id.et_pay_password_once).text.toString().trim()
                when {
                    // The whole trimmed text must be exactly six ASCII digits. "123456" passes,
                    // while "12345" and "12345a" fail.
                    !Regex("\\d{6}").matches(newPassword) ->
                        activity.showError("\u652f\u4ed8\u5bc6\u7801\u5fc5\u987b\u662f 6 \u4f4d\u6570\u5b57")
                    newPassword != confirmPassword -> activity.showError(
                        "\u4e24\u6b21\u8f93\u5165\u7684\u652f\u4ed8\u5bc6\u7801\u4e0d\u4e00\u81f4"
                    )
                    else -> {
                        activity.setLoading(true)
                        // The current-password field is passed even when empty, and the loading
                        // state is turned on before the job starts.
                        activity.lifecycleScope.launch(block = PayPasswordSetJob(activity, newPassword, currentPassword, null))
                    }
                }
            } else {
                val totalAmount = activity.findViewById<EditText>(R.id.et_total_amount).text.toString().trim()
                // The "direct" extra or exclusive mode fixes the count at 1 and ignores the count
                // field. A non-numeric count becomes 0, which the count check then rejects.
                val direct = activity.intent.getBooleanExtra("direct", false) || activity.exclusiveMode
                val count = if (direct) 1 else activity.findViewById<EditText>(R.id.et_count).text.toString()
                    .trim().toIntOrNull() ?: 0
                val memo = activity.findViewById<EditText>(R.id.et_memo).text.toString().trim()
                when {
                    // Checks run in order and only the first failure is shown. An exclusive member
                    // id of 0 or less counts as none chosen.
                    activity.exclusiveMode && activity.exclusiveMemberId <= 0L ->
                        activity.showError("\u8bf7\u9009\u62e9\u4e13\u5c5e\u6210\u5458")
                    // The amount must parse, be above zero and have at most two decimals. For
                    // example, "0.5" passes, while "1.234", "0" and "abc" fail.
                    totalAmount.toBigDecimalOrNull().let { amount ->
                        amount == null || amount <= BigDecimal.ZERO || amount.scale() > 2
                    } -> activity.showError("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u91d1\u989d")
                    count < 1 -> activity.showError("\u8bf7\u586b\u5199\u7ea2\u5305\u4e2a\u6570")
                    // With no pay password yet, the error is shown and the setup form opens
                    // instead of the keypad.
                    !activity.hasPassword -> {
                        activity.showError(
                            "\u8bf7\u5148\u8bbe\u7f6e 6 \u4f4d\u652f\u4ed8\u5bc6\u7801"
                        )
                        activity.showPasswordSetup()
                    }
                    else -> {
                        // The soft keyboard is hidden and focus cleared before the keypad dialog
                        // is shown.
                        activity.getCurrentFocus()?.let { focused ->
                            (activity.getSystemService(
                                Context.INPUT_METHOD_SERVICE
                            ) as InputMethodManager).hideSoftInputFromWindow(focused.windowToken, 0)
                            focused.clearFocus()
                        }
                        // Full-screen pay password keypad
                        val dialog = Dialog(activity)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_pay_password, null)
                        dialog.setContentView(dialogView)
                        dialog.window?.let { window ->
                            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            // The window is transparent, undimmed and full size, so only the
                            // inflated layout is visible.
                            window.setDimAmount(0.0f)
                        }
                        val entered = StringBuilder()
                        val pinDots = listOf(R.id.pay_dot_1, R.id.pay_dot_2, R.id.pay_dot_3, R.id.pay_dot_4, R.id.pay_dot_5, R.id.pay_dot_6)
                            .map { dialogView.findViewById<TextView>(it) }
                        val pinHint = dialogView.findViewById<TextView>(R.id.pay_hint)
                        // Validation already limits the amount to two decimals, so this only pads
                        // it, turning "5" into "5.00". The raw text is shown if it does not parse.
                        val shownAmount = totalAmount.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: totalAmount
                        dialogView.findViewById<TextView>(R.id.pay_amount).text = "\u00a5" + shownAmount
                        val busy = Ref.BooleanRef()
                        for ((keyId, digit) in listOf(
                            R.id.pay_key_0 to '0',
                            R.id.pay_key_1 to '1',
                            R.id.pay_key_2 to '2',
                            R.id.pay_key_3 to '3',
                            R.id.pay_key_4 to '4',
                            R.id.pay_key_5 to '5',
                            R.id.pay_key_6 to '6',
                            R.id.pay_key_7 to '7',
                            R.id.pay_key_8 to '8',
                            R.id.pay_key_9 to '9'
                        )) {
                            // Each key captures the amount, count and memo as validated now, so later edits
                            // to the fields do not change this payment.
                            dialogView.findViewById<View>(keyId).setOnClickListener(
                                PayPinDigitListener(digit, busy, entered, pinHint, activity, totalAmount, count, memo, dialog, pinDots)
                            )
                        }
                        // Delete uses ClickDispatcher code 4 with the same buffer, flag, hint and
                        // dots as the digit keys.
                        dialogView.findViewById<View>(R.id.pay_delete)
                            .setOnClickListener(ClickDispatcher(4, busy, entered, pinHint, pinDots))
                        dialogView.findViewById<View>(R.id.pay_close).setOnClickListener(PayDialogActionListener(busy, dialog, 0))
                        dialogView.findViewById<View>(R.id.pay_reset_password).setOnClickListener(PayDialogActionListener(busy, dialog, 1))
                        // A cancel dismisses the dialog without sending anything.
                        dialog.setCancelable(true)
                        dialog.show()
                    }
                }
            }
        }
    }
}
