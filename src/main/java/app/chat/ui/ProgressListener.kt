package app.chat.ui

/**
 * Progress of a media download started through FileCacheUtils. Calls arrive on the main thread.
 */
interface ProgressListener {
    fun onProgress(url: String, percent: Int)

    fun onError(url: String, throwable: Throwable)
}
