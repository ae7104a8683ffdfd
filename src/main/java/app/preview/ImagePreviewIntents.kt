package app.preview

import android.content.Context
import android.content.Intent
import com.cysara.changliao.ImagePreviewActivity

/**
 * Intents for the full-screen image pager, and the room the chat screen now shows (a message of
 * that room raises no notification).
 */
object ImagePreviewIntents {
    @JvmStatic
    @Volatile
    var currentRoomId: String? = null

    /**
     * Opens the pager on [urls] at [index] (clamped by the screen).
     */
    @JvmStatic
    fun createIntent(context: Context, urls: List<String>, index: Int): Intent =
        Intent(context, ImagePreviewActivity::class.java)
            .putStringArrayListExtra("image_urls", ArrayList(urls))
            .putExtra("image_index", index)
}
