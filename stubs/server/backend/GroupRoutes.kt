// Part of the stand-in for the app's backend (see ChatServer.kt): managing groups. Group search and
// join requests (by the group's invite policy APPROVAL / OPEN / FORBIDDEN), invites, the member list
// (paged, searched), member mute, removal, admins, mute-all and the owner's transfer. Only the owner
// and admins manage, an admin only plain members; every change sends conversation_updated to the
// members. Answers are the maps app.model.GroupSearchResult, GroupJoinRequest, RoomMembersPage and RoomProfile read.
package backend

/** A request to join a group (app.model.GroupJoinRequest); pending until an owner or admin answers it. */
class JoinRequest(val id: Long, val roomId: String, val userId: Long, val message: String, var status: String = "pending")

private val ROLE_RANK = listOf("member", "admin", "owner")

/** The group room and the user's place in it, when the user may manage it (owner, or admin unless [ownerOnly]). */
private fun ChatStore.managedGroup(roomId: String, user: User, ownerOnly: Boolean = false): Pair<Room, Member> {
    val (room, member) = memberRoom(roomId, user)
    if (room.direct) throw badRequest("私聊不支持该操作")
    if (member.role != "owner" && (ownerOnly || member.role != "admin")) throw badRequest(if (ownerOnly) "只有群主可以操作" else "只有群主或管理员可以操作")
    return room to member
}

/** The member [username] of [room] whom [manager] outranks (an admin manages plain members only). */
private fun ChatStore.managedMember(room: Room, manager: Member, username: String): Member {
    val member = findUser(username)?.let { room.members[it.id] } ?: throw notFound("该用户不在群聊中")
    if (ROLE_RANK.indexOf(member.role) >= ROLE_RANK.indexOf(manager.role)) throw badRequest("无权操作该成员")
    return member
}

private fun ChatStore.changed(room: Room, vararg others: Long) =
    emit(room.members.keys + others.toList(), "conversation_updated", mapOf("roomId" to room.id))

private fun ChatStore.join(room: Room, user: User) {
    room.members.getOrPut(user.id) { Member(user.id) }
    changed(room)
}

fun installGroupRoutes(router: Router, store: ChatStore) {
    // By group number or name; joined and pending tell the app whether to offer a join request.
    router.get("api/groups/search") { call ->
        val user = call.user
        val keyword = call.query("keyword")?.trim().orEmpty()
        synchronized(store) {
            store.rooms.values.filter { !it.direct && keyword.isNotEmpty() && (it.groupId == keyword || it.name.orEmpty().contains(keyword, true)) }.map { room ->
                mapOf(
                    "roomId" to room.id, "groupId" to room.groupId, "title" to room.name, "description" to "${room.members.size} 位成员",
                    "joined" to (user.id in room.members),
                    "pending" to store.joinRequests.any { it.roomId == room.id && it.userId == user.id && it.status == "pending" },
                )
            }
        }
    }

    router.post("api/rooms/{roomId}/join-requests") { call ->
        val user = call.user
        val message = call.body(Map::class.java)["message"]?.toString()?.trim().orEmpty()
        if (message.length > 200) throw badRequest("申请留言不能超过 200 字")
        synchronized(store) {
            val room = store.rooms[call.param("roomId")]?.takeIf { !it.direct } ?: throw notFound("群聊不存在")
            if (user.id in room.members) throw badRequest("你已在群聊中")
            when (room.invitePolicy) {
                "FORBIDDEN" -> throw badRequest("该群已禁止加入")
                "OPEN" -> store.join(room, user).let { mapOf("status" to "joined") }
                else -> {
                    if (store.joinRequests.any { it.roomId == room.id && it.userId == user.id && it.status == "pending" }) throw badRequest("已提交入群申请，请等待审核")
                    store.joinRequests += JoinRequest(store.joinRequests.size + 1L, room.id, user.id, message)
                    mapOf("status" to "pending")
                }
            }
        }
    }

    // The pending requests of the groups the user manages.
    router.get("api/groups/join-requests") { call ->
        val user = call.user
        synchronized(store) {
            store.joinRequests.filter { it.status == "pending" && store.rooms[it.roomId]?.members?.get(user.id)?.role in setOf("owner", "admin") }.map {
                val room = store.rooms.getValue(it.roomId)
                mapOf(
                    "id" to it.id, "roomId" to room.id, "groupId" to room.groupId, "groupTitle" to room.name,
                    "displayName" to store.user(it.userId)!!.name, "message" to it.message,
                )
            }
        }
    }

    router.put("api/rooms/{roomId}/join-requests/{requestId}") { call ->
        val user = call.user
        val action = call.body(Map::class.java)["action"]?.toString()
        if (action != "accept" && action != "reject") throw badRequest("不支持的操作")
        synchronized(store) {
            val (room, _) = store.managedGroup(call.param("roomId"), user)
            val request = store.joinRequests.firstOrNull { it.id.toString() == call.param("requestId") && it.roomId == room.id && it.status == "pending" }
                ?: throw notFound("入群申请不存在或已处理")
            request.status = if (action == "accept") "accepted" else "rejected"
            if (action == "accept") store.join(room, store.user(request.userId)!!)
            mapOf("status" to request.status)
        }
    }

    // Owners and admins add whom they invite; other members only under OPEN (APPROVAL files join requests).
    router.post("api/rooms/{roomId}/invite") { call ->
        val user = call.user
        val usernames = (call.body(Map::class.java)["usernames"] as? List<*>).orEmpty()
        if (usernames.isEmpty()) throw badRequest("请选择要邀请的好友")
        synchronized(store) {
            val (room, member) = store.memberRoom(call.param("roomId"), user)
            if (room.direct) throw badRequest("私聊不支持该操作")
            val manager = member.role != "member"
            if (!manager && room.invitePolicy == "FORBIDDEN") throw badRequest("本群已禁止邀请入群")
            val invited = usernames.map { store.findUser(it.toString()) ?: throw notFound("用户 $it 不存在") }.filter { it.id !in room.members }
            for (other in invited) {
                if (manager || room.invitePolicy == "OPEN") room.members[other.id] = Member(other.id)
                else store.joinRequests += JoinRequest(store.joinRequests.size + 1L, room.id, other.id, "${user.name} 邀请入群")
            }
            store.changed(room)
            store.roomProfile(room, member, false)
        }
    }

    router.put("api/rooms/{roomId}/invite-policy") { call ->
        val user = call.user
        val policy = call.body(Map::class.java)["invitePolicy"]?.toString()
        if (policy !in setOf("APPROVAL", "OPEN", "FORBIDDEN")) throw badRequest("不支持的入群方式")
        synchronized(store) {
            val (room, _) = store.managedGroup(call.param("roomId"), user)
            room.invitePolicy = policy!!
            store.changed(room)
            mapOf("invitePolicy" to policy)
        }
    }

    router.get("api/rooms/{roomId}/members") { call ->
        val user = call.user
        val offset = call.query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val q = call.query("q")?.trim().orEmpty()
        synchronized(store) {
            val (room, _) = store.memberRoom(call.param("roomId"), user)
            val found = room.members.values.filter { member ->
                val other = store.user(member.userId)!!
                other.username.contains(q, true) || other.name.contains(q, true)
            }
            val page = found.drop(offset).take(limit)
            mapOf("members" to page.map { store.memberJson(it) }, "total" to found.size, "offset" to offset, "limit" to limit, "hasMore" to (offset + page.size < found.size))
        }
    }

    router.put("api/rooms/{roomId}/members/{username}/mute") { call ->
        val user = call.user
        val muted = (call.body(Map::class.java)["muted"] as? Number)?.toInt() == 1
        synchronized(store) {
            val (room, manager) = store.managedGroup(call.param("roomId"), user)
            store.managedMember(room, manager, call.param("username")).mutedUntil = if (muted) Long.MAX_VALUE else null
            store.changed(room)
        }
    }

    router.delete("api/rooms/{roomId}/members/{username}") { call ->
        val user = call.user
        synchronized(store) {
            val (room, manager) = store.managedGroup(call.param("roomId"), user)
            val member = store.managedMember(room, manager, call.param("username"))
            room.members.remove(member.userId)
            store.changed(room, member.userId)
        }
    }

    for (admin in listOf(true, false)) {
        router.add(if (admin) "PUT" else "DELETE", "api/rooms/{roomId}/admins/{username}") { call ->
            val user = call.user
            synchronized(store) {
                val (room, owner) = store.managedGroup(call.param("roomId"), user, ownerOnly = true)
                store.managedMember(room, owner, call.param("username")).role = if (admin) "admin" else "member"
                store.changed(room)
            }
        }
    }

    router.put("api/rooms/{roomId}/all-muted") { call ->
        val user = call.user
        val muted = call.body(Map::class.java)["allMuted"] == true
        synchronized(store) {
            val (room, _) = store.managedGroup(call.param("roomId"), user)
            room.allMuted = muted
            store.changed(room)
            mapOf("allMuted" to muted)
        }
    }

    // The new owner takes over; the old one stays as an admin.
    router.put("api/rooms/{roomId}/owner/{username}") { call ->
        val user = call.user
        synchronized(store) {
            val (room, owner) = store.managedGroup(call.param("roomId"), user, ownerOnly = true)
            val member = store.managedMember(room, owner, call.param("username"))
            member.role = "owner"
            owner.role = "admin"
            store.changed(room)
        }
    }
}
