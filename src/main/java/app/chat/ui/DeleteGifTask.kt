package app.chat.ui

import android.widget.Toast
import app.model.GifFavorite
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

/** Removes a GIF from the favourites (confirmed in the GIF panel) and reloads the panel. */
class DeleteGifTask(
    private val activity: ChatActivity,
    private val gif: GifFavorite,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.repository.deleteGif(gif.id)
            .onSuccess {
                Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show()
                activity.loadGifs()
            }
            .onFailure { Toast.makeText(activity, it.message ?: "删除失败", Toast.LENGTH_SHORT).show() }
    }
}
