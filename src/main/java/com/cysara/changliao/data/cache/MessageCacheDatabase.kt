package com.cysara.changliao.data.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import storage.LocalDatabase

/**
 * The local cache of rooms, messages, drafts, removed events, the update position and user
 * profiles. Rows hold the server's JSON; the other columns only key and order them.
 */
class MessageCacheDatabase(context: Context) : LocalDatabase(context, "message_cache.db", 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE rooms (room_id TEXT PRIMARY KEY, position INTEGER NOT NULL, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE room_local (room_id TEXT PRIMARY KEY, draft TEXT, low_priority INTEGER NOT NULL DEFAULT 0)")
        db.execSQL(
            "CREATE TABLE messages (room_id TEXT NOT NULL, event_id TEXT NOT NULL, seq INTEGER NOT NULL, " +
                "ts INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (room_id, event_id))"
        )
        db.execSQL("CREATE TABLE removed_events (room_id TEXT NOT NULL, event_id TEXT NOT NULL, PRIMARY KEY (room_id, event_id))")
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE users (username TEXT PRIMARY KEY, json TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        /** The one open database of the process; set by its first user. */
        @JvmStatic
        @Volatile
        var instance: MessageCacheDatabase? = null
    }
}
