package app.chat.ui

import app.model.IceServerConfig
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The call's ICE server fetch as an async block: [fetchIceServers] (empty list on failure). */
class IceServerFetchLambda(
    private val activity: IncomingCallActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> List<IceServerConfig> {

    override suspend fun invoke(scope: CoroutineScope): List<IceServerConfig> = activity.fetchIceServers()
}
