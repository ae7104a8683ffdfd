// Part of the stand-in for the app's backend (see ChatServer.kt): meetings (api/meetings), each a
// map with roomId (the meeting's own UUID room), meetingId, title, host, startsAt (seconds),
// started and ended, as the app's meeting list reads them; hostId and the ids of those who joined
// stay on the server. The list holds the meetings the user hosts or joined. The meeting page's
// requests (MeetingNative.request → WebRequestAction) come to POST api/rooms/{roomId}/meeting with
// "action": "join" (answers the meeting and isHost; an ended one is refused) or "end" (host only).
package backend

import java.util.UUID

fun installMeetingRoutes(router: Router, store: ChatStore) {
    router.get("api/meetings") { call ->
        val user = call.user
        synchronized(store) {
            mapOf("meetings" to store.meetings.filter { user.id in joinedOf(it) || it["hostId"] == user.id }.map(::meetingJson))
        }
    }

    router.post("api/meetings") { call ->
        val user = call.user
        synchronized(store) {
            val meeting = mutableMapOf<String, Any?>(
                "roomId" to UUID.randomUUID().toString(), "meetingId" to UUID.randomUUID().toString(),
                "title" to "${user.name}的会议", "host" to user.username, "hostId" to user.id,
                "startsAt" to System.currentTimeMillis() / 1000, "started" to true, "ended" to false,
                "joined" to mutableSetOf<Long>(),
            )
            store.meetings += meeting
            mapOf("roomId" to meeting["roomId"], "meetingId" to meeting["meetingId"])
        }
    }

    router.post("api/rooms/{roomId}/meeting") { call ->
        val user = call.user
        val action = call.body(Map::class.java)["action"]
        synchronized(store) {
            val meeting = store.meetings.firstOrNull { it["roomId"] == call.param("roomId") } ?: throw notFound("会议不存在")
            val isHost = meeting["hostId"] == user.id
            when (action) {
                "join" -> {
                    if (meeting["ended"] == true) throw badRequest("会议已结束")
                    joinedOf(meeting) += user.id
                }
                "end" -> {
                    if (!isHost) throw badRequest("只有主持人可以结束会议")
                    meeting["ended"] = true
                }
                else -> throw badRequest("不支持的会议操作")
            }
            meetingJson(meeting) + ("isHost" to isHost)
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun joinedOf(meeting: Map<String, Any?>) = meeting["joined"] as MutableSet<Long>

private fun meetingJson(meeting: Map<String, Any?>) = meeting - "hostId" - "joined"
