/*
 * Sends a red packet to the room named in the launching intent. Success dismisses the payment
 * dialog and closes the screen; failure is reported through onError.
 */
package app.chat.ui

import android.app.Dialog
import app.model.CreateRedPacketRequest
import com.cysara.changliao.RedPacketActivity

suspend fun redPacketSendJob(
    activity: RedPacketActivity,
    paymentPassword: String,
    packetCount: Int,
    amount: String,
    greeting: String,
    dialog: Dialog,
    onError: PaymentErrorCallback
) {
    val repository = activity.repository
    // A missing room_id extra becomes an empty room id rather than stopping the send.
    val roomId = activity.intent.getStringExtra("room_id") ?: ""
    // The chosen member's id is sent only in exclusive mode; otherwise 0.
    val exclusiveUserId = if (activity.exclusiveMode) activity.exclusiveMemberId else 0L
    repository.sendRedPacket(
        roomId,
        CreateRedPacketRequest(amount, packetCount, greeting, paymentPassword, exclusiveUserId)
    ).onSuccess {
        dialog.dismiss()
        activity.showError("红包已发出")
        activity.finish()
    }.onFailure {
        // A null error message falls back to a generic payment-failure text.
        onError(it.message ?: "支付失败")
    }
    // Loading is cleared after either outcome.
    activity.setLoading(false)
}
