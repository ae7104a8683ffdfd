// Part of the stand-in for the app's backend (see ChatServer.kt): the global search GET api/search?q,
// over the user's friends, the members of the user's groups and the text messages of the user's
// rooms, answered as the "friends", "members" and "messages" lists the app's global search reads.
package backend

fun installSearchRoutes(router: Router, store: ChatStore) {
    router.get("api/search") { call ->
        val user = call.user
        val keyword = call.query("q")?.trim().orEmpty()
        val matches = { text: Any? -> keyword.isNotEmpty() && text?.toString()?.contains(keyword, ignoreCase = true) == true }
        synchronized(store) {
            val rooms = store.rooms.values.filter { user.id in it.members }
            val members = rooms.filter { !it.direct }.flatMap { room ->
                room.members.keys.filter { it != user.id }.mapNotNull(store::user).map { other ->
                    mapOf("username" to other.username, "displayName" to other.displayName,
                        "remark" to store.remark(user, other), "roomId" to room.id, "roomTitle" to room.name)
                }
            }
            val messages = rooms.flatMap { room ->
                val title = store.summary(room, user)["title"]
                room.visibleTo(room.members.getValue(user.id)).filter { it["msgtype"] == "m.text" && matches(it["body"]) }.map {
                    mapOf("roomId" to room.id, "roomTitle" to title, "username" to it["sender"],
                        "displayName" to it["senderName"], "body" to it["body"])
                }
            }
            val person = { item: Map<String, Any?> -> listOf("username", "displayName", "remark").any { matches(item[it]) } }
            mapOf("friends" to store.friendsOf(user).filter(person), "members" to members.filter(person), "messages" to messages)
        }
    }
}
