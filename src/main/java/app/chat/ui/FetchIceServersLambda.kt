/*
 * Returns the repository's ICE server list, or an empty list when none comes back.
 */
package app.chat.ui

import app.model.IceServerConfig
import com.cysara.changliao.IncomingCallActivity

suspend fun IncomingCallActivity.fetchIceServers(): List<IceServerConfig> {
    return repository.getIceServers().getOrNull()?.iceServers.orEmpty()
}
