package app.chat.ui

import com.cysara.changliao.RedPacketActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The "开" button's job: claims the packet through [RedPacketClaimTask], which shows the updated
 * details.
 */
class RedPacketClaimCoroutine(
    private val activity: RedPacketActivity,
    private val packetId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = RedPacketClaimTask(activity, packetId).run()
}
