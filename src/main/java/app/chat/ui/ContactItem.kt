package app.chat.ui

import androidx.annotation.ColorRes

/**
 * One room of the forward picker (ConversationAdapter mode 0): its id, title, the colour resource of
 * the initial's circle and an optional avatar URL. ForwardPickerLoader builds it with the room's
 * names (avatarResId, roomId, title); the row and ClickDispatcher kind 2 read id, name, avatarColor.
 */
data class ContactItem(
    val id: String,
    val name: String,
    @ColorRes val avatarColor: Int,
    val avatarUrl: String? = null,
) {
    constructor(avatarResId: Int, roomId: String, title: String, avatarUrl: String?) :
            this(roomId, title, avatarResId, avatarUrl)
}
