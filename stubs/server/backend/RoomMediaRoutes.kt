// Part of the stand-in for the app's backend (see ChatServer.kt): a room's media as the chat-info
// rows browse it (GET api/rooms/{roomId}/media?type=images|videos|files|audio&limit&before), newest
// first, each album entry an item of its own, as app.model.RoomMediaPage and RoomMediaItem read them,
// and the counts the room profile shows on its media rows.
package backend

/** The message types each media type lists (album entries count as m.image or m.video). */
private val MEDIA_TYPES = mapOf(
    "images" to setOf("m.image", "m.gif"), "videos" to setOf("m.video"), "files" to setOf("m.file"), "audio" to setOf("m.audio"),
)

/** The items of one message whose type is one of [msgtypes]. */
private fun mediaItems(roomId: String, message: Map<String, Any?>, msgtypes: Set<String>): List<Map<String, Any?>> {
    val album = message["msgtype"] == "m.album"
    val entries = if (album) (message["images"] as? List<*>).orEmpty().map { it as Map<*, *> } else listOf(message)
    return entries.mapIndexedNotNull { index, entry ->
        val msgtype = if (!album) message["msgtype"] else if (entry["mimeType"].toString().startsWith("video/")) "m.video" else "m.image"
        if (msgtype !in msgtypes || entry["mediaUrl"] == null) return@mapIndexedNotNull null
        mapOf(
            "eventId" to message["eventId"], "roomId" to roomId, "mediaUrl" to entry["mediaUrl"], "thumbnailUrl" to entry["thumbnailUrl"],
            "msgtype" to msgtype, "mimeType" to entry["mimeType"], "fileName" to entry["fileName"], "fileSize" to entry["fileSize"],
            "albumIndex" to index, "timestamp" to message["timestamp"], "sender" to message["sender"],
            "senderName" to message["senderName"], "body" to message["body"],
        )
    }
}

/** How many items each media type lists, as the room profile's media rows count them. */
fun mediaCounts(roomId: String, messages: List<Map<String, Any?>>) =
    MEDIA_TYPES.mapValues { (_, msgtypes) -> messages.sumOf { mediaItems(roomId, it, msgtypes).size } }

fun installRoomMediaRoutes(router: Router, store: ChatStore) {
    // A page holds whole messages (an album is never split), up to about limit items, older than before.
    router.get("api/rooms/{roomId}/media") { call ->
        val user = call.user
        val msgtypes = MEDIA_TYPES[call.query("type")] ?: throw badRequest("媒体类型无效")
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 40
        val before = call.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
        synchronized(store) {
            val (room, member) = store.memberRoom(call.param("roomId"), user)
            val older = room.visibleTo(member).filter { (it["timestamp"] as Long) < before }.asReversed()
                .map { mediaItems(room.id, it, msgtypes) }.filter { it.isNotEmpty() }
            val items = ArrayList<Map<String, Any?>>()
            var taken = 0
            while (taken < older.size && items.size < limit) items += older[taken++]
            mapOf("items" to items, "hasMore" to (taken < older.size))
        }
    }
}
