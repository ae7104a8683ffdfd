package filecache

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.data.CacheDao
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * Local copies of media files, one per key (the media URL), under cacheDir/media_cache. The copy job
 * (io.sentry.android.replay.SharedRunnable kind 7) runs off the main thread under [cacheLock], skips copying
 * while [busyCount] is positive, and then hands the cached file (or null) to everyone registered in
 * [pendingWaiters] for that key, on [mainHandler].
 */
object FileCache {
    /** Jobs that must not be disturbed by cache writes (e.g. a running clean-up) count themselves here. */
    @JvmField
    val busyCount = AtomicInteger(0)

    @JvmField
    val cacheLock = ReentrantLock()

    @JvmField
    val waitersLock = Any()

    /** Callbacks waiting for a key's cached file; guarded by [waitersLock]. */
    @JvmField
    val pendingWaiters = HashMap<String, MutableList<(File?) -> Unit>>()

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Copies [file] (or, when it is missing, the content behind [uri]) into the cache under [key] and
     * records it in the cache index. Returns the cached copy, or null when nothing could be read.
     */
    @JvmStatic
    fun cacheFile(context: Context, key: String, file: File, uri: Uri?): File? {
        val dir = File(context.cacheDir, "media_cache").apply { mkdirs() }
        val extension = file.extension.takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty()
        val target = File(dir, hash(key) + extension)
        val copied = runCatching {
            when {
                file.exists() -> file.copyTo(target, overwrite = true)
                uri != null -> context.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                    target
                }
                else -> null
            }
        }.getOrNull() ?: return null
        CacheDao(context).put(key, copied)
        return copied
    }

    private fun hash(key: String): String =
        MessageDigest.getInstance("MD5").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
}
