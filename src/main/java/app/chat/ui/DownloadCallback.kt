package app.chat.ui

import java.io.File

/**
 * End of a media download started through FileCacheUtils: exactly one of the two calls arrives, on
 * the main thread.
 */
interface DownloadCallback {
    fun onDownloadFinished(url: String, file: File?)

    fun onDownloadError(url: String, throwable: Throwable)
}
