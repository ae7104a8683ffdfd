/*
 * Keeps a local SQLite cache of the room list, each room's messages, per-room drafts, removed
 * event ids, the catch-up position and seen user profiles, each stored as Gson JSON in its own
 * table. Rooms and messages come in from the list and from update pages through saveRooms,
 * saveMessage and saveEvents, and are read back as whole objects. Every write to messages passes
 * through saveMessage, which checks the removed_events table first, so removeEvent must run for a
 * deletion to stick. clear wipes all six tables, including the saved catch-up position.
 */
package app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.media3.common.DefaultCallbacks
import app.api.JsonCodec
import app.model.ChatMessage
import app.model.RoomMessagesPage
import app.model.RoomSummary
import app.model.UpdateEvent
import app.model.UserCard
import com.cysara.changliao.data.cache.MessageCacheDatabase

/**
 * The device's own copy of rooms and messages, kept in the message cache database. Removed
 * events are remembered so a later delivery of the same event does not bring it back.
 */
class RoomStore(context: Context) {
    /**
     * Opened once per store through the companion's accessor; every query below goes through the
     * getter that follows.
     */
    private val database: MessageCacheDatabase = cacheAccessor.messageCacheDatabase(context)

    /**
     * Each access reads writableDatabase again, so methods that run several statements copy it
     * into a local first.
     */
    private val db: SQLiteDatabase get() = database.writableDatabase

    // Rooms

    /** Replaces the cached room list; drafts and local flags stay. */
    fun saveRooms(rooms: List<RoomSummary>) {
        val db = db
        db.beginTransaction()
        try {
            db.delete("rooms", null, null)
            // The list index goes into position so loadRooms can return rooms in the same order
            // they were saved.
            rooms.forEachIndexed { index, room ->
                db.insertWithOnConflict("rooms", null, ContentValues().apply {
                    put("room_id", room.roomId)
                    put("position", index)
                    put("json", JsonCodec.gson.toJson(room))
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rooms come back ordered by position; an empty table gives an empty list.
     */
    fun loadRooms(): List<RoomSummary> =
        db.query("rooms", arrayOf("json"), null, null, null, null, "position ASC").use { cursor ->
            buildList { while (cursor.moveToNext()) add(JsonCodec.gson.fromJson(cursor.getString(0), RoomSummary::class.java)) }
        }

    /**
     * Parses the cached JSON just to test for presence.
     */
    fun hasRoom(roomId: String): Boolean = cachedSummary(roomId) != null

    fun cachedSummary(roomId: String): RoomSummary? =
        db.query("rooms", arrayOf("json"), "room_id = ?", arrayOf(roomId), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) JsonCodec.gson.fromJson(cursor.getString(0), RoomSummary::class.java) else null
        }

    /**
     * Null means the room is not cached, as distinct from false for a cached, unmuted room.
     */
    fun cachedMuteState(roomId: String): Boolean? = cachedSummary(roomId)?.muted

    /**
     * Rewrites one cached room; a room that is not cached is left alone. Read and write go in one
     * transaction, as the event thread and the list both change a room's summary.
     */
    fun updateSummary(roomId: String, change: (RoomSummary) -> RoomSummary) {
        val db = db
        db.beginTransaction()
        try {
            // This early return still passes through finally, which ends the transaction without
            // marking it successful, so nothing is written.
            val current = cachedSummary(roomId) ?: return
            db.update("rooms", ContentValues().apply { put("json", JsonCodec.gson.toJson(change(current))) }, "room_id = ?", arrayOf(roomId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun markRoomRead(roomId: String) {
        // Clears both the unread count and the mention markers, so the room shows neither a badge
        // nor a pending mention.
        updateSummary(roomId) { it.copy(unreadCount = 0, firstUnreadEventId = null, mentioned = false, latestMentionEventId = null) }
    }

    /**
     * A room with no room_local row counts as not low priority.
     */
    fun isLowPriorityRoom(roomId: String): Boolean =
        db.query("room_local", arrayOf("low_priority"), "room_id = ?", arrayOf(roomId), null, null, null).use { cursor ->
            cursor.moveToFirst() && cursor.getInt(0) != 0
        }

    /**
     * Gives an empty string both when there is no row and when the stored draft is null.
     */
    fun getDraft(roomId: String): String =
        db.query("room_local", arrayOf("draft"), "room_id = ?", arrayOf(roomId), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        }

    /**
     * Update comes first so an existing row keeps its other columns; only when no row matched is a
     * new row inserted with the room id added.
     */
    fun saveDraft(roomId: String, draft: String) {
        val values = ContentValues().apply { put("draft", draft) }
        if (db.update("room_local", values, "room_id = ?", arrayOf(roomId)) == 0) {
            values.put("room_id", roomId)
            db.insert("room_local", null, values)
        }
    }

    // Messages

    /** The newest cached messages of a room, oldest first, or null when none is cached. */
    fun loadRoom(roomId: String): RoomMessagesPage? {
        // Asks for one more row than a page, PAGE_SIZE + 1 = 51, newest first, so the extra row
        // only signals that older messages exist.
        val messages = db.query(
            "messages", arrayOf("json"), "room_id = ?", arrayOf(roomId), null, null, "seq DESC, ts DESC", (PAGE_SIZE + 1).toString()
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(JsonCodec.gson.fromJson(cursor.getString(0), ChatMessage::class.java)) }
        }
        if (messages.isEmpty()) return null
        // With 51 rows, the 50 newest are kept, reversed to oldest first, and hasOlder is true;
        // with 30 rows, all 30 are returned and hasOlder is false.
        return RoomMessagesPage(messages = messages.take(PAGE_SIZE).reversed(), hasOlder = messages.size > PAGE_SIZE, hasNewer = false)
    }

    fun saveMessages(roomId: String, messages: List<ChatMessage>) {
        val db = db
        db.beginTransaction()
        try {
            messages.forEach { saveMessage(roomId, it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Stores or overwrites one message; one without an event id or one removed before is skipped. */
    fun saveMessage(roomId: String, message: ChatMessage) {
        // A blank event id is skipped because event ids are what removal and read marking match
        // on.
        if (message.eventId.isBlank() || isRemoved(roomId, message.eventId)) return
        db.insertWithOnConflict("messages", null, ContentValues().apply {
            put("room_id", roomId)
            put("event_id", message.eventId)
            put("seq", message.seq)
            // A missing timestamp is stored as 0, so within the same seq that message sorts as the
            // oldest.
            put("ts", message.timestamp ?: 0L)
            put("json", JsonCodec.gson.toJson(message))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Deletes a message from this device and remembers it as removed. */
    fun removeEvent(roomId: String, eventId: String) {
        db.delete("messages", "room_id = ? AND event_id = ?", arrayOf(roomId, eventId))
        // CONFLICT_IGNORE lets the same event be removed twice without an error.
        db.insertWithOnConflict("removed_events", null, ContentValues().apply {
            put("room_id", roomId)
            put("event_id", eventId)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun isRemoved(roomId: String, eventId: String?): Boolean {
        // Null or blank ids are never looked up and count as not removed.
        if (eventId.isNullOrBlank()) return false
        return db.query("removed_events", arrayOf("event_id"), "room_id = ? AND event_id = ?", arrayOf(roomId, eventId), null, null, null)
            .use { it.moveToFirst() }
    }

    fun clearRoom(roomId: String) {
        db.delete("messages", "room_id = ?", arrayOf(roomId))
    }

    /** Marks the cached messages up to and including eventId as read by the other side. */
    fun markReadUpTo(roomId: String, eventId: String) {
        // If the target event is not cached, its seq is unknown and nothing is marked.
        val upTo = db.query("messages", arrayOf("seq"), "room_id = ? AND event_id = ?", arrayOf(roomId, eventId), null, null, null)
            .use { if (it.moveToFirst()) it.getLong(0) else null } ?: return
        val db = db
        // Every cached message of the room with seq at or below the target's is a candidate; for a
        // target with seq 12, that is each cached message with seq 12 or lower.
        val rows = db.query("messages", arrayOf("event_id", "json"), "room_id = ? AND seq <= ?", arrayOf(roomId, upTo.toString()), null, null, null)
            .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) } }
        rows.forEach { (id, json) ->
            val message = JsonCodec.gson.fromJson(json, ChatMessage::class.java)
            // Messages already marked read are not rewritten.
            if (message.receiptStatus != "read") {
                db.update("messages", ContentValues().apply { put("json", JsonCodec.gson.toJson(message.copy(receiptStatus = "read"))) },
                    "room_id = ? AND event_id = ?", arrayOf(roomId, id))
            }
        }
    }

    // Catch-up position and saved update pages

    fun getLastPts(): Long =
        db.query("meta", arrayOf("value"), "key = ?", arrayOf(KEY_LAST_PTS), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.toLongOrNull() ?: 0L else 0L
        }

    /**
     * The position is kept as text in the key/value meta table; getLastPts reads it back as 0 when
     * it is missing or not a number.
     */
    fun setLastPts(pts: Long) {
        db.insertWithOnConflict("meta", null, ContentValues().apply {
            put("key", KEY_LAST_PTS)
            put("value", pts.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Applies one page of missed updates to the cached messages. */
    fun saveEvents(events: List<UpdateEvent>) {
        // Events with no room id are skipped, and event names not listed below are ignored.
        events.forEach { update ->
            val roomId = update.data.roomId ?: return@forEach
            when (update.eventName) {
                "message", "message_updated" -> update.data.message?.let { saveMessage(roomId, it) }
                "message_deleted" -> update.data.eventId?.let { removeEvent(roomId, it) }
                "room_deleted", "history_cleared" -> clearRoom(roomId)
            }
        }
    }

    // User profiles seen on this device

    fun getUser(username: String): UserCard? =
        db.query("users", arrayOf("json"), "username = ?", arrayOf(username), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) JsonCodec.gson.fromJson(cursor.getString(0), UserCard::class.java) else null
        }

    /**
     * Saving a user whose username is already stored replaces the cached card.
     */
    fun saveUser(user: UserCard) {
        db.insertWithOnConflict("users", null, ContentValues().apply {
            put("username", user.userName)
            put("json", JsonCodec.gson.toJson(user))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Loads every cached user and filters in memory on the privileged flag.
     */
    fun privilegedUsers(): List<UserCard> =
        db.query("users", arrayOf("json"), null, null, null, null, null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(JsonCodec.gson.fromJson(cursor.getString(0), UserCard::class.java)) }
        }.filter { it.privileged }

    /** Drops everything cached for the signed-in account. */
    fun clear() {
        val db = db
        // Clearing meta also resets the catch-up position, so getLastPts returns 0 afterwards.
        listOf("rooms", "room_local", "messages", "removed_events", "meta", "users").forEach { db.delete(it, null, null) }
    }

    private companion object {
        const val PAGE_SIZE = 50
        const val KEY_LAST_PTS = "last_pts"
        // Holds the lazily opened message cache database (see DefaultCallbacks.messageCacheDatabase).
        val cacheAccessor = DefaultCallbacks()
    }
}
