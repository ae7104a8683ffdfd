package app.chat.ui

import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

/** After "conversation_updated": the chat's title is looked up again. */
class ConversationRefreshCoroutine(
    private val activity: ChatActivity,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.chatTitleLoader()
    }
}
