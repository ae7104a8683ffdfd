// Part of the stand-in for the app's backend (see ChatServer.kt): 1:1 voice and video calls. A call
// is a map (callId, callerId, calleeId, roomId, type, offer, answer, callerKey, calleeKey,
// candidates, state ringing / active / ended, reason). Its signalling goes into the users' event
// logs: call_offer to the callee (what opens the call screen), call_answer and call_candidate to the
// other side, call_answered_elsewhere to the callee's devices, call_ended to both; the stream
// delivers them and GET api/calls/{callId}/signals serves them again, numbered by pts. A call still
// ringing after RING_TIMEOUT_MS ends with "no_answer" when it is next polled. The ICE servers of
// GET api/system/capabilities come from the start option --ice-server.
package backend

const val RING_TIMEOUT_MS = 60_000L

/** The call, when the user is its caller or callee; 404 otherwise. */
fun ChatStore.userCall(callId: String, user: User): MutableMap<String, Any?> =
    calls[callId]?.takeIf { it["callerId"] == user.id || it["calleeId"] == user.id } ?: throw notFound("通话不存在")

fun ChatStore.endCall(record: MutableMap<String, Any?>, reason: String) {
    record["state"] = "ended"
    record["reason"] = reason
    emit(listOf(record["callerId"] as Long, record["calleeId"] as Long), "call_ended", mapOf("callId" to record["callId"], "reason" to reason))
}

private fun ongoing(record: Map<String, Any?>) {
    if (record["state"] == "ended") throw badRequest("通话已结束")
}

fun installCallRoutes(router: Router, store: ChatStore, options: ServerOptions) {
    router.get("api/system/capabilities") { call ->
        call.user
        mapOf("iceServers" to options.iceServers.map { mapOf("urls" to listOf(it[0]), "username" to it.getOrNull(1), "credential" to it.getOrNull(2)) })
    }

    router.post("api/calls") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        val offer = body["offer"] as? String
        val type = body["type"] as? String
        if (offer.isNullOrBlank() || type !in setOf("audio", "video")) throw badRequest("通话参数无效")
        synchronized(store) {
            val (room, _) = store.memberRoom(body["roomId"] as? String ?: "", user)
            // Without a callee id, a direct room's other member is called.
            val calleeId = (body["calleeId"] as? Long)?.takeIf { it != 0L } ?: room.members.keys.firstOrNull { room.direct && it != user.id }
            if (calleeId == null || calleeId == user.id || calleeId !in room.members) throw badRequest("只能呼叫本会话的其他成员")
            val callId = store.newId("call_")
            store.calls[callId] = mutableMapOf(
                "callId" to callId, "callerId" to user.id, "calleeId" to calleeId, "roomId" to room.id, "type" to type,
                "offer" to offer, "callerKey" to body["callerKey"], "answer" to null, "calleeKey" to null,
                "candidates" to mutableListOf<Map<String, Any?>>(), "state" to "ringing", "reason" to null,
                "ringUntil" to System.currentTimeMillis() + RING_TIMEOUT_MS,
            )
            store.emit(listOf(calleeId), "call_offer", mapOf(
                "callId" to callId, "roomId" to room.id, "type" to type, "offer" to offer,
                "callerName" to user.name, "callerAvatar" to user.avatarUrl,
            ))
            mapOf("callId" to callId)
        }
    }

    router.get("api/calls/{callId}/signals") { call ->
        val user = call.user
        val after = call.query("after")?.toLongOrNull() ?: 0L
        synchronized(store) {
            val record = store.userCall(call.param("callId"), user)
            if (record["state"] == "ringing" && System.currentTimeMillis() > record["ringUntil"] as Long) store.endCall(record, "no_answer")
            val signals = user.events.filter { it.pts > after && it.name.startsWith("call_") && it.data["callId"] == record["callId"] }
            mapOf("signals" to signals.map { mapOf("id" to it.pts, "eventName" to it.name, "data" to JSON.toJson(it.data)) })
        }
    }

    router.post("api/calls/{callId}/answer") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        synchronized(store) {
            val record = store.userCall(call.param("callId"), user)
            if (record["calleeId"] != user.id) throw badRequest("只有被叫方可以接听")
            ongoing(record)
            if (record["state"] == "active") throw badRequest("已在其他设备接听")
            val answer = body["answer"] as? String
            val key = body["calleeKey"] as? String
            if (answer.isNullOrBlank() || key.isNullOrBlank()) throw badRequest("通话参数无效")
            record["answer"] = answer
            record["calleeKey"] = key
            record["state"] = "active"
            store.emit(listOf(record["callerId"] as Long), "call_answer", mapOf("callId" to record["callId"], "answer" to answer, "calleeKey" to key))
            store.emit(listOf(user.id), "call_answered_elsewhere", mapOf("callId" to record["callId"]))
        }
    }

    router.post("api/calls/{callId}/candidates") { call ->
        val user = call.user
        val body = call.body(Map::class.java)
        if ((body["candidate"] as? String).isNullOrBlank()) throw badRequest("通话参数无效")
        val candidate = mapOf("sdpMid" to body["sdpMid"], "sdpMLineIndex" to (body["sdpMLineIndex"] as? Long ?: 0L), "candidate" to body["candidate"])
        synchronized(store) {
            val record = store.userCall(call.param("callId"), user)
            ongoing(record)
            @Suppress("UNCHECKED_CAST")
            (record["candidates"] as MutableList<Map<String, Any?>>) += candidate + ("from" to user.id)
            val other = (if (record["callerId"] == user.id) record["calleeId"] else record["callerId"]) as Long
            store.emit(listOf(other), "call_candidate", mapOf("callId" to record["callId"], "candidate" to candidate))
        }
    }

    // Ending an ended call changes nothing: both sides may hang up at once.
    router.post("api/calls/{callId}/end") { call ->
        val user = call.user
        val reason = (call.body(Map::class.java)["reason"] as? String)?.takeIf { it.isNotBlank() } ?: "hangup"
        synchronized(store) {
            val record = store.userCall(call.param("callId"), user)
            if (record["state"] != "ended") store.endCall(record, reason)
        }
    }
}
