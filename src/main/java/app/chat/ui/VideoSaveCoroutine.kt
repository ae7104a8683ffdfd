/*
 * Saves the video at a URL to the device gallery off the main thread, then reports success or the
 * failure message in a toast.
 */
package app.chat.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VideoSaveCoroutine(
    private val context: Context,
    private val videoUrl: String
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets an instance be passed directly as a coroutine block. The scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        // The block runs on Dispatchers.IO and must return a Result. The toasts run after
        // withContext returns, back on the caller's dispatcher.
        withContext(Dispatchers.IO, SaveVideoToGalleryBlock(context, videoUrl))
            .onSuccess {
                Toast.makeText(context, "视频已保存到相册", Toast.LENGTH_SHORT).show()
            }.onFailure {
                Toast.makeText(
                    context,
                    it.message ?: "视频保存失败",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }
}
