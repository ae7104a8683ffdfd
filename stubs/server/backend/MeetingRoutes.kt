// Part of the stand-in for the app's backend (see ChatServer.kt): meetings (api/meetings), each a
// map with roomId, meetingId, title, host, startsAt (seconds), started and ended, as the app's
// meeting list reads them.
package backend

import java.util.UUID

fun installMeetingRoutes(router: Router, store: ChatStore) {
    router.get("api/meetings") { call ->
        val user = call.user
        synchronized(store) { mapOf("meetings" to store.meetings.filter { it["hostId"] == user.id }.map { it - "hostId" }) }
    }

    router.post("api/meetings") { call ->
        val user = call.user
        synchronized(store) {
            val meeting = mutableMapOf<String, Any?>(
                "roomId" to UUID.randomUUID().toString(), "meetingId" to UUID.randomUUID().toString(),
                "title" to "${user.name}的会议", "host" to user.username, "hostId" to user.id,
                "startsAt" to System.currentTimeMillis() / 1000, "started" to true, "ended" to false,
            )
            store.meetings += meeting
            mapOf("roomId" to meeting["roomId"], "meetingId" to meeting["meetingId"])
        }
    }
}
