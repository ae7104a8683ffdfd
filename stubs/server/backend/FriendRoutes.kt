// Part of the stand-in for the app's backend (see ChatServer.kt): friend requests (api/friends...),
// written as the app's app.model.FriendSummary reads them, with the friend_request event.
package backend

/** A request from one user to another; pending until answered. */
class FriendRequest(val id: Long, val fromId: Long, val toId: Long, var status: String = "pending")

/** FriendSummary of [user]; id is the friendship's or request's id. */
fun friendJson(id: Long, user: User, status: String, remark: String? = null) = mapOf(
    "id" to id, "userId" to user.id, "publicUserId" to null, "username" to user.username,
    "matrixUserId" to "@${user.username}:local", "displayName" to user.displayName, "remark" to remark,
    "status" to status, "accountCancelled" to false, "lastSeenAt" to null,
)

fun installFriendRoutes(router: Router, store: ChatStore) {
    router.post("api/friends") { call ->
        val user = call.user
        val username = call.body(Map::class.java)["username"]?.toString()?.trim().orEmpty()
        synchronized(store) {
            val target = store.findUser(username) ?: throw notFound("用户不存在")
            if (target.id == user.id) throw badRequest("不能添加自己为好友")
            val request = store.friendRequests.firstOrNull { it.fromId == user.id && it.toId == target.id && it.status == "pending" }
                ?: FriendRequest(store.friendRequests.size + 1L, user.id, target.id).also {
                    store.friendRequests += it
                    store.emit(listOf(target.id), "friend_request", mapOf("requestId" to it.id))
                }
            friendJson(request.id, target, request.status)
        }
    }

    router.get("api/friends/requests") { call ->
        val user = call.user
        synchronized(store) {
            store.friendRequests.filter { it.toId == user.id && it.status == "pending" }
                .map { friendJson(it.id, store.user(it.fromId)!!, it.status) }
        }
    }
}
