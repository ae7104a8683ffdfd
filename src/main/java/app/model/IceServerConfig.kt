package app.model

/**
 * One STUN/TURN server; username and credential are set only for TURN.
 */
data class IceServerConfig(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null
)
