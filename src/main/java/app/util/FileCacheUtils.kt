/*
 * Callers ask for a URL through download, prefetch or loadThumbnail. enqueue answers at once from
 * the disk cache; otherwise it adds the caller to waiters under the resolved URL, and only the
 * first caller for that URL starts runDownload on the three-thread executor. runDownload fetches
 * into a temporary ".part-" file, moves it onto the hashed cache name and trims the cache. It then
 * removes that URL's waiters and answers them all on the main thread, while progress percentages
 * go to whoever is waiting at that moment. waiters is the shared state and is only touched under
 * its own lock; the HTTP client is built lazily and reused per application context.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.api.ApiConfig
import app.api.HttpClientFactory
import app.chat.ui.DownloadCallback
import app.chat.ui.ProgressListener
import app.chat.ui.VideoThumbnails
import app.data.AuthTokenManager
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Disk cache of downloaded media (videos, audio, files) under cacheDir/media_cache, and of video
 * thumbnails under cacheDir/media_thumbs. A file is named after the SHA-256 of its resolved URL and
 * keeps the URL's extension. Relative URLs are resolved against ApiConfig.baseUrl. Concurrent
 * downloads of one URL share a single request; every caller is answered on the main thread.
 */
object FileCacheUtils {
    /**
     * Both live under context.cacheDir; trim only walks MEDIA_DIR, so thumbnails are not counted
     * against the size limit.
     */
    private const val MEDIA_DIR = "media_cache"
    private const val THUMB_DIR = "media_thumbs"

    /** Above this size the least recently written files are removed after each download. */
    private const val MAX_CACHE_BYTES = 512L * 1024 * 1024

    /**
     * Every callback and progress report is posted through this handler, so listeners run on the
     * main thread although the work runs on the executor.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Downloads and thumbnail extraction share these three threads, so a fourth job waits until
     * one of them finishes.
     */
    private val executor = Executors.newFixedThreadPool(3)
    /**
     * Maps a resolved URL to its callers; an entry exists from the first enqueue until runDownload
     * removes it, and it is only read or written inside synchronized(waiters).
     */
    private val waiters = HashMap<String, MutableList<Waiter>>()

    @Volatile
    private var client: OkHttpClient? = null

    /**
     * Keeps the URL as the caller passed it, not resolved, so progress and error listeners get
     * back the string they asked for.
     */
    private class Waiter(
        val url: String,
        val progress: ProgressListener?,
        val done: (File?, Throwable?) -> Unit,
    )

    /**
     * An absolute URL (any scheme) is returned as it is; a path is joined to ApiConfig.baseUrl.
     */
    @JvmStatic
    fun resolveUrl(url: String): String {
        if (url.contains("://") || url.startsWith("content:") || url.startsWith("file:")) return url
        return ApiConfig.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
    }

    /**
     * The complete cached copy of [url], or null. A local file path or file:// URI is its own copy.
     */
    @JvmStatic
    fun getCachedFile(context: Context, url: String): File? {
        localFile(url)?.let { return it }
        // A zero-length file counts as missing, so an empty leftover is downloaded again rather
        // than returned.
        return cacheFile(context, url).takeIf { it.isFile && it.length() > 0L }
    }

    @JvmStatic
    fun getCachedThumbnail(context: Context, url: String): File? =
        thumbnailFile(context, url).takeIf { it.isFile && it.length() > 0L }

    /**
     * Makes (or reuses) a JPEG frame of the video at [url], taken from its cached copy or, for a
     * local URI, from the URI itself. [callback] gets null when no frame can be had.
     */
    @JvmStatic
    fun loadThumbnail(context: Context, url: String, callback: (File?) -> Unit) {
        val appContext = context.applicationContext
        executor.execute {
            // Any exception from extraction or writing becomes a null result instead of reaching
            // the caller.
            val result = runCatching { createThumbnail(appContext, url) }.getOrNull()
            mainHandler.post { callback(result) }
        }
    }

    /**
     * Stores [file] as the cached copy of [url] (e.g. a video just sent from this device), so it
     * plays without downloading. Runs on the calling thread.
     */
    @JvmStatic
    fun saveToLocal(context: Context, url: String, file: File) {
        val target = cacheFile(context, url)
        // Copying a file onto itself would truncate it while reading it, so that case is skipped.
        if (file.absoluteFile == target.absoluteFile) return
        // The copy goes to a unique temporary name and is then moved, so getCachedFile never sees
        // a half-written target, and the ".part-" marker keeps trim away from it.
        val tmp = File(target.parentFile, "${target.name}.part-${System.nanoTime()}")
        try {
            file.inputStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            moveInto(tmp, target)
        } finally {
            tmp.delete()
        }
    }

    @JvmStatic
    fun download(context: Context, url: String, progress: ProgressListener?, callback: DownloadCallback) {
        enqueue(context, url, progress) { file, error ->
            if (error != null || file == null) {
                // A failure without a throwable is reported as a generic IOException, so
                // onDownloadError always gets an error object.
                callback.onDownloadError(url, error ?: IOException("下载失败"))
            } else {
                callback.onDownloadFinished(url, file)
            }
        }
    }

    @JvmStatic
    fun download(context: Context, url: String, progress: ProgressListener?, callback: (File?) -> Unit) {
        enqueue(context, url, progress) { file, _ -> callback(file) }
    }

    @JvmStatic
    fun download(context: Context, url: String, callback: (File?) -> Unit) = download(context, url, null, callback)

    /**
     * Downloads [url] into the cache in the background unless it is there already.
     */
    @JvmStatic
    fun prefetch(context: Context, url: String, callback: ((File?) -> Unit)?) {
        enqueue(context, url, null) { file, _ -> callback?.invoke(file) }
    }

    private fun enqueue(context: Context, url: String, progress: ProgressListener?, done: (File?, Throwable?) -> Unit) {
        val appContext = context.applicationContext
        // A cache hit is still posted rather than called directly, so callers are answered
        // asynchronously in both cases.
        val cached = getCachedFile(appContext, url)
        if (cached != null) {
            mainHandler.post { done(cached, null) }
            return
        }
        // Keyed by the resolved URL, so "media/a.mp4" and "/media/a.mp4" share one download.
        val key = resolveUrl(url)
        val first: Boolean
        synchronized(waiters) {
            val list = waiters[key]
            // first is decided inside the lock, so of several concurrent callers for one URL only
            // one starts runDownload.
            first = list == null
            (list ?: mutableListOf<Waiter>().also { waiters[key] = it }).add(Waiter(url, progress, done))
        }
        if (first) {
            executor.execute { runDownload(appContext, key) }
        }
    }

    private fun runDownload(context: Context, key: String) {
        var file: File? = null
        var error: Throwable? = null
        try {
            file = fetch(context, key, cacheFile(context, key))
            // The new file is passed as keep, so trimming cannot delete the download it just
            // finished.
            trim(File(context.cacheDir, MEDIA_DIR), file)
        } catch (t: Throwable) {
            error = t
        }
        // Waiters are removed only after the file is in place, so every caller that joined before
        // this point gets this result.
        val list = synchronized(waiters) { waiters.remove(key) }.orEmpty()
        mainHandler.post {
            for (waiter in list) {
                // onError reaches the progress listener only on failure, and before the done
                // callback.
                if (error != null) waiter.progress?.onError(waiter.url, error)
                waiter.done(file, error)
            }
        }
    }

    private fun fetch(context: Context, url: String, target: File): File {
        val tmp = File(target.parentFile, "${target.name}.part-${System.nanoTime()}")
        try {
            // Only http and https go over the network; anything else, such as a content: URI, is
            // opened through the content resolver.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                val request = Request.Builder().url(url).header("X-IM-Client-Type", "ANDROID").build()
                httpClient(context).newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("下载失败（${response.code}）")
                    val body = response.body ?: throw IOException("下载内容为空")
                    // contentLength is -1 when the server sends no length, which turns progress
                    // reporting off in copyWithProgress.
                    copyWithProgress(body.byteStream(), tmp, body.contentLength(), url)
                }
            } else {
                val input = context.contentResolver.openInputStream(Uri.parse(url))
                    ?: throw IOException("无法读取文件")
                copyWithProgress(input, tmp, -1L, url)
            }
            // An empty body is an error, so no zero-length file ever becomes a cache entry.
            if (tmp.length() == 0L) throw IOException("下载内容为空")
            moveInto(tmp, target)
            return target
        } finally {
            tmp.delete()
        }
    }

    private fun copyWithProgress(input: InputStream, out: File, total: Long, key: String) {
        var written = 0L
        // Starts at -1 so the first chunk always reports, even at 0%.
        var lastPercent = -1
        input.use { source ->
            out.outputStream().use { sink ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    written += read
                    if (total > 0L) {
                        // Example: 300,000 of 1,200,000 bytes gives 25; the coerce keeps a body
                        // longer than its declared length at 100.
                        val percent = (written * 100 / total).toInt().coerceIn(0, 100)
                        // Only changes are reported, so a download posts at most 101 progress
                        // updates however many chunks it reads.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            reportProgress(key, percent)
                        }
                    }
                }
            }
        }
    }

    private fun reportProgress(key: String, percent: Int) {
        // A copy is taken under the lock so the main-thread loop never iterates a list that
        // enqueue may still append to.
        val list = synchronized(waiters) { waiters[key]?.toList() }.orEmpty()
        if (list.isEmpty()) return
        mainHandler.post {
            for (waiter in list) waiter.progress?.onProgress(waiter.url, percent)
        }
    }

    private fun createThumbnail(context: Context, url: String): File? {
        getCachedThumbnail(context, url)?.let { return it }
        val retriever = MediaMetadataRetriever()
        try {
            val cached = getCachedFile(context, url)
            when {
                cached != null -> retriever.setDataSource(cached.absolutePath)
                // A remote video that is not cached yet gives no thumbnail, because this method
                // never downloads.
                url.startsWith("http://") || url.startsWith("https://") -> return null
                url.startsWith("content:") || url.startsWith("file:") -> retriever.setDataSource(context, Uri.parse(url))
                else -> retriever.setDataSource(url)
            }
            val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                VideoThumbnails.extractFrame(retriever)
            } else {
                // Before API 27 the sync frame nearest 100,000 microseconds (0.1 s) into the video
                // is used.
                retriever.getFrameAtTime(100_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } ?: return null
            val target = thumbnailFile(context, url)
            val tmp = File(target.parentFile, "${target.name}.part-${System.nanoTime()}")
            try {
                tmp.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                frame.recycle()
                if (tmp.length() == 0L) return null
                moveInto(tmp, target)
            } finally {
                tmp.delete()
            }
            return target
        } finally {
            // Release failures are swallowed so they cannot replace the result or an exception
            // already thrown.
            runCatching { retriever.release() }
        }
    }

    private fun localFile(url: String): File? {
        val path = when {
            url.startsWith("file://") -> Uri.parse(url).path
            // "//host/..." is excluded so protocol-relative URLs are not taken for paths; a plain
            // path counts only if the file exists.
            url.startsWith("/") && !url.startsWith("//") -> url.takeIf { File(it).isFile }
            else -> null
        } ?: return null
        return File(path).takeIf { it.isFile && it.length() > 0L }
    }

    private fun cacheFile(context: Context, url: String): File {
        val resolved = resolveUrl(url)
        val dir = File(context.cacheDir, MEDIA_DIR).apply { mkdirs() }
        // Example: ".../clip.MP4?x=1#t" gives "MP4" and ".../a.tar.gz" gives "gz"; no dot, more
        // than 8 characters or any symbol leaves the bare hash as the name.
        val extension = resolved.substringBefore('?').substringBefore('#').substringAfterLast('/')
            .substringAfterLast('.', "")
            .takeIf { it.isNotEmpty() && it.length <= 8 && it.all(Char::isLetterOrDigit) }
        return File(dir, if (extension != null) "${hash(resolved)}.$extension" else hash(resolved))
    }

    private fun thumbnailFile(context: Context, url: String): File {
        val dir = File(context.cacheDir, THUMB_DIR).apply { mkdirs() }
        return File(dir, "${hash(resolveUrl(url))}.jpg")
    }

    private fun moveInto(tmp: File, target: File) {
        // renameTo's outcome depends on the platform; when it reports failure, the bytes are
        // copied over target instead.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
        }
    }

    private fun trim(dir: File, keep: File?) {
        // ".part-" files are skipped so an in-flight download is neither counted nor deleted; an
        // unreadable directory ends the trim.
        val files = dir.listFiles()?.filter { it.isFile && !it.name.contains(".part-") } ?: return
        var total = files.sumOf { it.length() }
        if (total <= MAX_CACHE_BYTES) return
        // Oldest lastModified first: with 600 MB stored, files are deleted until the total is at
        // most 512 MiB. A file that fails to delete is not subtracted, and the loop moves on.
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= MAX_CACHE_BYTES) break
            if (file == keep) continue
            val size = file.length()
            if (file.delete()) total -= size
        }
    }

    /**
     * Gives 64 lowercase hex characters over the UTF-8 bytes, so cache names have a fixed length
     * whatever the URL.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Read and written only inside the synchronized httpClient.
     */
    private var clientOwner: Context? = null

    /** One client per application: its token comes from that application's saved login. */
    @Synchronized
    private fun httpClient(context: Context): OkHttpClient {
        val owner = context.applicationContext ?: context
        // The cached client is reused only for the same application context, compared by identity;
        // any other owner gets a new client with its own AuthTokenManager.
        client?.let { if (clientOwner === owner) return it }
        return HttpClientFactory.create(AuthTokenManager(owner), false).also { client = it; clientOwner = owner }
    }
}
