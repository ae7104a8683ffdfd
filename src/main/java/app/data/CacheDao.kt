package app.data

import android.content.Context
import java.io.File
import kotlin.jvm.functions.Function1

/**
 * Index of the media file cache (filecache.FileCache): key (the media URL) → path of the cached copy,
 * kept in SharedPreferences "file_cache_index". An entry whose file is gone reads as absent.
 */
class CacheDao(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("file_cache_index", Context.MODE_PRIVATE)

    fun get(key: String): File? =
        prefs.getString(key, null)?.let(::File)?.takeIf { it.exists() }

    fun put(key: String, file: File) {
        prefs.edit().putString(key, file.absolutePath).apply()
    }

    companion object {
        /** Looks [key] up (off the main thread: SharedRunnable kind 3) and hands the cached file, or null, to [block]. */
        @JvmStatic
        fun runForKey(dao: CacheDao, block: Function1<Any?, Any?>, key: String) {
            block.invoke(dao.get(key))
        }
    }
}
