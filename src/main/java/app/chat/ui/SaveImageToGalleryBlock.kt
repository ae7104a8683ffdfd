/*
 * Wraps the blocking gallery save of one image in a Result, so any exception becomes a failure for
 * SaveImageTask's toast.
 */
package app.chat.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class SaveImageToGalleryBlock(
    private val context: Context,
    private val imageUrl: String
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        ImageSaver.saveImageBlocking(context, imageUrl)
    }
}
