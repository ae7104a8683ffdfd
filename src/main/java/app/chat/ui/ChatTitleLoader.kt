/*
 * Fetches the room list, finds this activity's roomId and shows that room's muted state and a
 * title picked in order: title, then name, then a username cut from otherMemberId. A failed fetch
 * or no matching room leaves the screen untouched.
 */
package app.chat.ui

import com.cysara.changliao.ChatActivity

internal suspend fun ChatActivity.chatTitleLoader() {
        repository.fetchRooms().onSuccess { rooms ->
            val matchedRoom = rooms.find { item -> item.roomId == roomId }
            if (matchedRoom != null) {
                showMuted(matchedRoom.muted)
                val resolvedTitle = matchedRoom.title
                    ?.takeIf { value -> value.isNotBlank() && !value.startsWith("!") }
                if (resolvedTitle != null) {
                    showRoomTitle(resolvedTitle)
                } else {
                    val listTitle = matchedRoom.name?.takeIf { value -> value.isNotBlank() }
                    if (listTitle == null) {
                        // For "@user:example.org" this yields "user"; if otherMemberId is null
                        // too, no title is shown.
                        val username = matchedRoom.otherMemberId
                            ?.substringAfter("@")
                            ?.substringBefore(":")
                        if (username != null) {
                            showRoomTitle(username)
                        }
                    } else {
                        showRoomTitle(listTitle)
                    }
                }
            }
        }
    }
