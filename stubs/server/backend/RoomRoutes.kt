// Part of the stand-in for the app's backend (see ChatServer.kt): direct and group rooms, their
// messages (recall, pins), profiles with members and roles, read positions and per-user
// preferences, catch-up (api/updates) and the event stream (api/events/stream, server-sent events).
// Rooms, messages and pages are written as the maps that app.model.RoomSummary, ChatMessage,
// RoomMessagesPage, RoomProfile and UpdatesPage read; event payloads as MessageEvent,
// RoomEventPayload and ReceiptEventPayload read them.
package backend

import java.io.IOException
import java.nio.charset.StandardCharsets

/** The message fields a sender chooses (app.model.SendMessageRequest); the server sets the rest. */
private val SENDER_FIELDS = setOf(
    "msgtype", "body", "mediaUrl", "thumbnailUrl", "fileName", "mimeType", "fileSize", "images", "durationSeconds",
    "roundVideo", "replyToEventId", "contactUserId", "contactUsername", "contactDisplayName", "contactAvatarUrl",
)

/** How long after sending a message may be recalled. */
private const val RECALL_MILLIS = 120_000L

fun seqOf(message: Map<String, Any?>) = message["seq"] as Long

/** The room, when the user is one of its members; 404 otherwise. */
fun ChatStore.memberRoom(roomId: String, user: User): Pair<Room, Member> {
    val room = rooms[roomId] ?: throw notFound("会话不存在")
    return room to (room.members[user.id] ?: throw notFound("会话不存在"))
}

/** The messages a member still sees (not cleared by them). */
fun Room.visibleTo(member: Member) = messages.filter { seqOf(it) > member.clearedSeq }

fun ChatStore.newRoom(direct: Boolean, name: String?, owner: User, others: Collection<User>): Room {
    val room = Room(newId("!"), direct, name)
    room.members[owner.id] = Member(owner.id, if (direct) "member" else "owner")
    others.forEach { room.members.getOrPut(it.id) { Member(it.id) } }
    rooms[room.id] = room
    return room
}

/** The direct room of two users, created on first use. */
fun ChatStore.directRoom(a: User, b: User): Room =
    rooms.values.firstOrNull { it.direct && it.members.keys == setOf(a.id, b.id) } ?: newRoom(true, null, a, listOf(b))

/**
 * Stores a message from [sender] and sends the "message" event to every member; [serverFields] are
 * fields only the server sets (e.g. a red packet's id).
 */
fun ChatStore.postMessage(room: Room, sender: User, fields: Map<String, Any?>, serverFields: Map<String, Any?> = emptyMap()): Map<String, Any?> {
    val message = LinkedHashMap<String, Any?>()
    fields.filterKeys { it in SENDER_FIELDS }.forEach { (key, value) -> message[key] = value }
    message.putAll(serverFields)
    room.seq += 1
    message["msgtype"] = fields["msgtype"] ?: "m.text"
    message["eventId"] = newId("$")
    message["sender"] = sender.username
    message["senderUserId"] = sender.id.toString()
    message["senderName"] = sender.name
    message["senderAvatarUrl"] = sender.avatarUrl
    // Timestamps rise within a room, so paging by "before" (a timestamp) skips no message.
    message["timestamp"] = maxOf(System.currentTimeMillis(), (room.messages.lastOrNull()?.get("timestamp") as Long? ?: 0L) + 1)
    message["seq"] = room.seq
    room.messages.firstOrNull { it["eventId"] == fields["replyToEventId"] }?.let { reply ->
        message["replyToSender"] = reply["sender"]
        message["replyToSenderName"] = reply["senderName"]
        message["replyToBody"] = reply["body"]
        message["replyToMsgtype"] = reply["msgtype"]
        message["replyToDurationSeconds"] = reply["durationSeconds"] ?: 0L
    }
    room.messages += message
    room.members[sender.id]?.let { it.readSeq = room.seq }
    emit(room.members.keys, "message", mapOf("roomId" to room.id, "message" to HashMap(message)))
    return message
}

/** A message as [member] sees it: their own ones say whether another member has read them. */
fun Room.forMember(message: Map<String, Any?>, member: Member): Map<String, Any?> {
    if (message["senderUserId"] != member.userId.toString()) return message
    val read = members.values.any { it !== member && it.readSeq >= seqOf(message) }
    return message + ("receiptStatus" to if (read) "read" else "sent")
}

/** RoomSummary for one member: a direct room takes the other user's name and avatar. */
fun ChatStore.summary(room: Room, user: User): Map<String, Any?> {
    val member = room.members.getValue(user.id)
    val visible = room.visibleTo(member)
    val last = visible.lastOrNull()
    val unread = visible.filter { seqOf(it) > member.readSeq && it["sender"] != user.username }
    val mentions = unread.filter { message ->
        val body = message["body"] as? String ?: ""
        listOf("@所有人", "@" + user.username, "@" + user.name).any { body.contains(it) }
    }
    val other = if (room.direct) room.members.keys.firstOrNull { it != user.id }?.let(::user) else null
    val title = other?.let { remark(user, it) ?: it.name } ?: room.name
    return linkedMapOf(
        "roomId" to room.id, "name" to title, "title" to title, "direct" to room.direct,
        "avatarUrl" to (other?.avatarUrl ?: room.avatarUrl), "otherMemberId" to other?.username,
        "otherMemberUserId" to other?.id, "otherMemberCancelled" to false,
        "lastMessageBody" to last?.get("body"), "lastMessageSender" to last?.get("sender"),
        "lastMessageSenderName" to last?.get("senderName"), "lastMessageTs" to last?.get("timestamp"),
        "readPts" to member.readSeq, "unreadCount" to unread.size, "firstUnreadEventId" to unread.firstOrNull()?.get("eventId"),
        "pinned" to member.pinned, "muted" to member.muted, "archived" to member.archived,
        "online" to ((other?.let { streams[it.id] } ?: 0) > 0),
        "mentioned" to mentions.isNotEmpty(), "latestMentionEventId" to mentions.lastOrNull()?.get("eventId"),
    )
}

/** RoomProfileMember of a room member. */
fun ChatStore.memberJson(member: Member): Map<String, Any?> {
    val user = user(member.userId)!!
    return mapOf(
        "userId" to user.id, "username" to user.username, "matrixUserId" to user.username, "displayName" to user.name,
        "role" to member.role.uppercase(), "privileged" to (member.role != "member"), "mutedUntil" to member.mutedUntil,
        "mentionToken" to user.username, "avatarUrl" to user.avatarUrl, "accountCancelled" to user.accountCancelled,
    )
}

/** RoomProfile as [member] sees it; [mediaSummary] adds the counts of the media they still see. */
fun ChatStore.roomProfile(room: Room, member: Member, mediaSummary: Boolean): Map<String, Any?> {
    val summary = summary(room, user(member.userId)!!)
    val visible = room.visibleTo(member)
    return mapOf(
        "roomId" to room.id, "title" to summary["title"], "direct" to room.direct, "memberCount" to room.members.size,
        "members" to room.members.values.map { memberJson(it) }, "avatarUrl" to summary["avatarUrl"],
        "currentUserRole" to member.role.uppercase(), "allMuted" to room.allMuted, "invitePolicy" to room.invitePolicy,
        "groupId" to room.groupId.ifEmpty { null },
        "mediaSummary" to if (mediaSummary) mediaCounts(room.id, visible) else null,
    )
}

fun installRoomRoutes(router: Router, store: ChatStore) {
    router.post("api/rooms/dm") { call ->
        val user = call.user
        val target = call.body(Map::class.java)["target"]?.toString()?.trim().orEmpty()
        synchronized(store) {
            val other = store.findUser(target) ?: target.toLongOrNull()?.let(store::user) ?: throw notFound("用户不存在")
            if (other.id == user.id) throw badRequest("不能和自己发起聊天")
            mapOf("room_id" to store.directRoom(user, other).id)
        }
    }

    router.post("api/rooms/group") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val name = body["name"]?.toString()?.trim().orEmpty()
        if (name.isEmpty()) throw badRequest("请输入群名称")
        synchronized(store) {
            val members = (body["members"] as? List<*>).orEmpty().map { store.findUser(it.toString()) ?: throw notFound("用户 $it 不存在") }
                .filter { it.id != user.id }
            if (members.isEmpty()) throw badRequest("请至少选择一位好友")
            val room = store.newRoom(false, name, user, members)
            room.groupId = (100000 + store.rooms.values.count { !it.direct }).toString()
            store.emit(room.members.keys, "conversation_updated", mapOf("roomId" to room.id))
            mapOf("room_id" to room.id)
        }
    }

    router.get("api/rooms") { call ->
        val user = call.user
        synchronized(store) {
            store.rooms.values.filter { user.id in it.members }.map { store.summary(it, user) }
                .sortedByDescending { it["lastMessageTs"] as Long? ?: 0L }
        }
    }

    router.get("api/rooms/{roomId}/messages") { call ->
        val user = call.user
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        synchronized(store) {
            val (room, member) = store.memberRoom(call.param("roomId"), user)
            val visible = room.visibleTo(member)
            val anchor = call.query("anchor")
            val before = call.query("before")?.toLongOrNull()
            val range = when {
                anchor != null -> {
                    val at = visible.indexOfFirst { it["eventId"] == anchor }
                    if (at < 0) throw notFound("消息不存在")
                    val from = (at - (call.query("beforeCount")?.toIntOrNull() ?: limit / 2)).coerceAtLeast(0)
                    from until (at + 1 + (call.query("afterCount")?.toIntOrNull() ?: limit / 2)).coerceAtMost(visible.size)
                }
                before != null -> {
                    val end = visible.count { (it["timestamp"] as Long) < before }
                    (end - limit).coerceAtLeast(0) until end
                }
                else -> (visible.size - limit).coerceAtLeast(0) until visible.size
            }
            mapOf(
                "messages" to visible.slice(range).map { room.forMember(it, member) },
                "hasOlder" to (range.first > 0), "hasNewer" to (range.last + 1 < visible.size),
            )
        }
    }

    router.post("api/rooms/{roomId}/messages") { call ->
        val user = call.user
        val body = call.body(Map::class.java).mapKeys { it.key.toString() }
        val type = body["msgtype"]?.toString() ?: "m.text"
        if (type == "m.text" && body["body"]?.toString().isNullOrBlank()) throw badRequest("消息不能为空")
        synchronized(store) {
            val (room, member) = store.memberRoom(call.param("roomId"), user)
            if ((member.mutedUntil ?: 0L) > System.currentTimeMillis()) throw badRequest("你已被禁言")
            if (room.allMuted && member.role == "member") throw badRequest("全员禁言中")
            mapOf("message" to store.postMessage(room, user, body))
        }
    }

    router.post("api/rooms/{roomId}/read") { call ->
        val user = call.user
        val eventId = call.body(Map::class.java)["eventId"]?.toString()
        synchronized(store) {
            val (room, member) = store.memberRoom(call.param("roomId"), user)
            val upTo = room.messages.firstOrNull { it["eventId"] == eventId }?.let(::seqOf) ?: room.seq
            if (upTo > member.readSeq) {
                member.readSeq = upTo
                val last = room.messages.last { seqOf(it) <= upTo }
                store.emit(room.members.keys - user.id, "receipt", mapOf("roomId" to room.id, "reader" to user.id.toString(), "eventId" to last["eventId"]))
            }
        }
    }

    router.put("api/rooms/{roomId}/preferences") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        synchronized(store) {
            val (room, member) = store.memberRoom(call.param("roomId"), user)
            (body["pinned"] as? Boolean)?.let { member.pinned = it }
            (body["muted"] as? Boolean)?.let { member.muted = it }
            (body["archived"] as? Boolean)?.let { member.archived = it }
            store.emit(listOf(user.id), "conversation_updated", mapOf("roomId" to room.id))
        }
    }

    // RoomProfile: the room's members with their roles; the current user's role decides what they may do.
    router.get("api/rooms/{roomId}/profile") { call ->
        val user = call.user
        synchronized(store) {
            val (room, member) = store.memberRoom(call.param("roomId"), user)
            store.roomProfile(room, member, call.query("includeMediaSummary") == "true")
        }
    }

    // Recall (the app sends RecallRequest force=true): only one's own message, within RECALL_MILLIS;
    // it leaves every member's timeline and a notice takes its place.
    router.delete("api/rooms/{roomId}/messages/{eventId}") { call ->
        val user = call.user
        synchronized(store) {
            val (room, _) = store.memberRoom(call.param("roomId"), user)
            val eventId = call.param("eventId")
            val message = room.messages.firstOrNull { it["eventId"] == eventId } ?: throw notFound("消息不存在")
            if (message["sender"] != user.username) throw badRequest("只能撤回自己的消息")
            if (System.currentTimeMillis() - message["timestamp"] as Long > RECALL_MILLIS) throw badRequest("消息发送超过2分钟，无法撤回")
            room.messages.remove(message)
            if (room.pins.remove(eventId)) store.emit(room.members.keys, "message_pins", mapOf("roomId" to room.id))
            store.emit(room.members.keys, "message_deleted", mapOf("roomId" to room.id, "eventId" to eventId))
            store.postMessage(room, user, mapOf("msgtype" to "m.notice", "body" to "撤回了一条消息"))
        }
    }

    // Pins are the room's, the same for every member (TimelineEvent, the newest pin first).
    router.get("api/rooms/{roomId}/pins") { call ->
        val user = call.user
        synchronized(store) {
            val (room, _) = store.memberRoom(call.param("roomId"), user)
            room.pins.mapNotNull { id -> room.messages.firstOrNull { it["eventId"] == id } }
        }
    }

    for (pin in listOf(true, false)) {
        router.add(if (pin) "POST" else "DELETE", "api/rooms/{roomId}/messages/{eventId}/pin") { call ->
            val user = call.user
            synchronized(store) {
                val (room, _) = store.memberRoom(call.param("roomId"), user)
                val eventId = call.param("eventId")
                if (room.messages.none { it["eventId"] == eventId }) throw notFound("消息不存在")
                room.pins.remove(eventId)
                if (pin) room.pins.add(0, eventId)
                store.emit(room.members.keys, "message_pins", mapOf("roomId" to room.id))
            }
        }
    }

    router.delete("api/rooms/{roomId}/history") { call ->
        val user = call.user
        synchronized(store) {
            val (room, member) = store.memberRoom(call.param("roomId"), user)
            member.clearedSeq = room.seq
            member.readSeq = room.seq
            store.emit(listOf(user.id), "history_cleared", mapOf("roomId" to room.id))
        }
    }

    router.get("api/updates") { call ->
        val user = call.user
        val pts = call.query("pts")?.toLongOrNull() ?: 0L
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 1000) ?: 500
        synchronized(store) {
            val events = store.eventsAfter(user, pts, limit)
            mapOf(
                "events" to events.map { mapOf("eventName" to it.name, "data" to it.data) },
                "currentPts" to (events.lastOrNull()?.pts ?: maxOf(pts, user.events.size.toLong())),
                "hasMore" to ((events.lastOrNull()?.pts ?: pts) < user.events.size),
            )
        }
    }

    // Server-sent events: every event logged for the user from now on, a comment line as keep-alive.
    router.get("api/events/stream") { call ->
        val user = call.user
        var pts = synchronized(store) { user.events.size.toLong() }
        call.handled = true
        val exchange = call.exchange
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        synchronized(store) { store.streams.merge(user.id, 1, Int::plus) }
        try {
            out.write(": connected\n\n".toByteArray())
            out.flush()
            while (true) {
                val events = store.awaitEvents(user, pts, 15_000)
                if (events.isEmpty()) out.write(": ping\n\n".toByteArray())
                for (event in events) {
                    out.write("event: ${event.name}\ndata: ${JSON.toJson(event.data)}\n\n".toByteArray(StandardCharsets.UTF_8))
                    pts = event.pts
                }
                out.flush()
            }
        } catch (e: IOException) {
            // The app closed the stream.
        } catch (e: InterruptedException) {
            // The server is stopping.
        } finally {
            synchronized(store) { store.streams.merge(user.id, -1, Int::plus) }
        }
    }
}
