// Part of the stand-in for the app's backend (see ChatServer.kt): friends and friend requests
// (api/friends...) and the user search (api/users/search, api/users/by-code), written as the app's
// app.model.FriendSummary, UserCard and UserProfile read them, with the friend_request,
// friend_accepted and friend_updated events.
package backend

/** A request from one user to another; pending until answered. source is where the sender found the user. */
class FriendRequest(val id: Long, val fromId: Long, val toId: Long, val source: String?, var status: String = "pending")

/** Two users who are friends; each keeps their own remark for the other. */
class Friendship(val id: Long, val userIds: Set<Long>) {
    val remarks = HashMap<Long, String>()
}

/** FriendSummary of [user]; id is the friendship's or request's id. */
fun friendJson(id: Long, user: User, status: String, remark: String? = null) = mapOf(
    "id" to id, "userId" to user.id, "publicUserId" to user.code, "username" to user.username,
    "matrixUserId" to "@${user.username}:local", "displayName" to user.displayName, "remark" to remark,
    "status" to status, "accountCancelled" to user.accountCancelled, "lastSeenAt" to null,
)

fun ChatStore.friendship(a: User, b: User): Friendship? = friendships.firstOrNull { it.userIds == setOf(a.id, b.id) }

/** The remark [user] gave [other], when they are friends and [user] gave one. */
fun ChatStore.remark(user: User, other: User): String? = friendship(user, other)?.remarks?.get(user.id)?.takeIf { it.isNotBlank() }

fun ChatStore.friendsOf(user: User) = friendships.filter { user.id in it.userIds }
    .map { friendJson(it.id, user(it.userIds.first { id -> id != user.id })!!, "accepted", it.remarks[user.id]) }

fun installFriendRoutes(router: Router, store: ChatStore) {
    router.get("api/users/search") { call ->
        call.user
        val keyword = call.query("keyword")?.trim().orEmpty()
        if (keyword.isEmpty()) return@get emptyList<Any>()
        // By user code, username or nickname.
        store.allUsers().filter { it.code == keyword || it.username.contains(keyword, true) || it.displayName?.contains(keyword, true) == true }
            .map {
                mapOf("userId" to it.id, "publicId" to it.code, "userName" to it.username, "userDesc" to "@${it.username}:local",
                    "displayName" to it.displayName, "avatar" to it.avatarUrl)
            }
    }

    router.get("api/users/by-code") { call ->
        call.user
        val code = call.query("code")?.trim()
        (store.allUsers().firstOrNull { it.code == code } ?: throw notFound("用户不存在")).toJson()
    }

    router.get("api/friends") { call ->
        val user = call.user
        synchronized(store) { store.friendsOf(user) }
    }

    router.get("api/friends/version") { call ->
        val user = call.user
        synchronized(store) { mapOf("version" to store.friendsOf(user).hashCode().toString()) }
    }

    router.post("api/friends") { call ->
        val user = call.user
        val username = call.body(Map::class.java)["username"]?.toString()?.trim().orEmpty()
        val source = call.exchange.requestHeaders.getFirst("X-IM-Friend-Source")
        synchronized(store) {
            val target = store.findUser(username) ?: throw notFound("用户不存在")
            if (target.id == user.id) throw badRequest("不能添加自己为好友")
            if (store.friendship(user, target) != null) throw badRequest("已经是好友")
            val request = store.friendRequests.firstOrNull { it.fromId == user.id && it.toId == target.id && it.status == "pending" }
                ?: FriendRequest(store.friendRequests.size + 1L, user.id, target.id, source).also {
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

    router.post("api/friends/requests/{requestId}/accept") { call ->
        val user = call.user
        synchronized(store) {
            val request = store.friendRequests.firstOrNull { it.id.toString() == call.param("requestId") && it.toId == user.id && it.status == "pending" }
                ?: throw notFound("好友申请不存在")
            request.status = "accepted"
            val from = store.user(request.fromId)!!
            val friendship = store.friendship(user, from) ?: Friendship(store.friendships.size + 1L, setOf(user.id, from.id)).also { store.friendships += it }
            store.emit(listOf(user.id, from.id), "friend_accepted", mapOf("requestId" to request.id))
            friendJson(friendship.id, from, "accepted", friendship.remarks[user.id])
        }
    }

    router.put("api/friends/{userId}/remark") { call ->
        val user = call.user
        val remark = call.body(Map::class.java)["remark"]?.toString()?.trim().orEmpty()
        synchronized(store) {
            val other = call.param("userId").toLongOrNull()?.let(store::user)
            val friendship = other?.let { store.friendship(user, it) } ?: throw notFound("好友不存在")
            friendship.remarks[user.id] = remark
            store.emit(listOf(user.id), "friend_updated", mapOf("userId" to other.id))
            mapOf("remark" to remark)
        }
    }
}
