package app.chat.ui

import com.cysara.changliao.RedPacketActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Loads a red packet's details (without claiming it) and shows them on the detail panel; the "开"
 * button appears there when the packet can still be claimed.
 */
class PacketDetailLoader(
    private val activity: RedPacketActivity,
    private val packetId: String,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.repository.getRedPacketDetail(packetId)
            .onSuccess { detail -> RedPacketActivity.bindPacketDetail(activity, detail) }
            .onFailure { activity.showError(it.message) }
        activity.setLoading(false)
    }
}
