package persistence

import android.content.Context
import com.cysara.changliao.data.cache.MessageCacheDatabase
import storage.LocalDatabase

object DatabaseFactory {
    /** Builds the message cache database in the given context's database folder. */
    @JvmStatic
    fun messageCacheBuilder(context: Context): Builder = Builder(context)

    class Builder(private val context: Context) {
        fun build(): LocalDatabase = MessageCacheDatabase(context)
    }
}
