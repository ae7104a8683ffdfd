package app.model

/**
 * The ICE servers a call may use.
 */
data class IceServersResponse(
    val iceServers: List<IceServerConfig> = emptyList()
)
