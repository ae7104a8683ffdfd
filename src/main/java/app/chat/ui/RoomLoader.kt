/*
 * Builds a RoomInfo only from the local room store, with no network call. It returns null when the
 * room is not cached, and myUserId and notificationSetting stay null.
 */
package app.chat.ui

import app.model.RoomInfo
import com.cysara.changliao.ChatActivity

class RoomLoader(private val activity: ChatActivity) {
    suspend fun load(): RoomInfo? {
        val cache=activity.repository.roomStore
        val roomId=activity.roomId
        if(!cache.hasRoom(roomId))return null
        val cachedSummary=cache.cachedSummary(roomId)
        return RoomInfo(
            summary=cachedSummary,
            myUserId=null,
            notificationSetting=null,
            muteState=cache.cachedMuteState(roomId)
        )
    }
}
