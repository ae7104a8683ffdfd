/*
 * Pairs the created packet's detail with a chat message that may be null.
 */
package app.model

data class CreateRedPacketResponse(
    val packet: RedPacketDetail,
    val message: ChatMessage? = null
)
