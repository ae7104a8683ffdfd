package app.chat.ui

import android.content.Context
import android.widget.Toast
import app.util.FileCacheUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the image at [imageUrl] (a path is resolved against the server address) into the
 * gallery on the IO dispatcher, then reports the result with a toast on the caller's dispatcher.
 */
class SaveImageTask(
    private val context: Context,
    private val imageUrl: String,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO, SaveImageToGalleryBlock(context, FileCacheUtils.resolveUrl(imageUrl)))
            .onSuccess {
                Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show()
            }.onFailure {
                Toast.makeText(context, it.message ?: "图片保存失败", Toast.LENGTH_SHORT).show()
            }
    }
}
