/*
 * Claims one red packet. On success it shows a notice and rebinds the returned detail, and on
 * failure it shows the error. Loading is cleared either way.
 */
package app.chat.ui

import com.cysara.changliao.RedPacketActivity

class RedPacketClaimTask(private val activity: RedPacketActivity, private val packetId: String) {
    suspend fun run() {
        activity.repository.claimRedPacket(packetId).onSuccess { detail ->
            activity.showError("红包已领取")
            RedPacketActivity.bindPacketDetail(activity, detail)
        }.onFailure { activity.showError(it.message) }
        activity.setLoading(false)
    }
}
