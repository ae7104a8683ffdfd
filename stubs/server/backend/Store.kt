// Part of the stand-in for the app's backend (see ChatServer.kt): the in-memory state: users and
// their sessions, rooms with their members and messages, and each user's numbered event log (pts).
// Every method locks the store, so handlers on different threads see one state; handlers that
// change several things at once hold the same lock (synchronized(store) { ... }).
package backend

import java.security.SecureRandom

/** A stored account. The dynamic-code secret (base32) is kept; codes are computed when checked. */
class User(
    val id: Long,
    val username: String,
    val password: String,
    val totpSecret: String?,
    var displayName: String? = null,
    var avatarUrl: String? = null,
    val code: String = "",
) {
    /** A closed account ("已销号"): friends still list it, the app refuses to open a chat. */
    var accountCancelled = false

    /** The user's event log: what the stream sends and api/updates replays, numbered from 1 (pts). */
    val events = ArrayList<Event>()

    val name: String get() = displayName?.takeIf { it.isNotBlank() } ?: username
}

/** One entry of a user's event log; data carries its own pts too, as the app's UpdateEventData reads it. */
class Event(val pts: Long, val name: String, val data: Map<String, Any?>)

/** A user's place in a room: role, read position (message seq), what was cleared, and the preferences. */
class Member(val userId: Long, var role: String = "member") {
    var readSeq = 0L
    var clearedSeq = 0L
    var pinned = false
    var muted = false
    var archived = false
    /** Until when a group admin muted the member (Long.MAX_VALUE: until unmuted); null when not muted. */
    var mutedUntil: Long? = null
}

/** A direct or group room; messages are kept as the JSON maps the app reads (app.model.ChatMessage). */
class Room(val id: String, val direct: Boolean, var name: String?) {
    var avatarUrl: String? = null
    val members = LinkedHashMap<Long, Member>()
    val messages = ArrayList<MutableMap<String, Any?>>()
    var seq = 0L
    /** Pinned messages' event ids, the newest pin first. */
    val pins = ArrayList<String>()
    /** A group's public number (search, QR code), who may join (APPROVAL / OPEN / FORBIDDEN), and mute-all. */
    var groupId = ""
    var invitePolicy = "APPROVAL"
    var allMuted = false
}

class ChatStore(invites: Collection<String>) {
    private val inviteCodes = invites.toMutableSet()
    private val usersById = LinkedHashMap<Long, User>()
    private val sessions = HashMap<String, Long>()
    val rooms = LinkedHashMap<String, Room>()
    /** Open event streams per user id: who is online. */
    val streams = HashMap<Long, Int>()
    val friendRequests = ArrayList<FriendRequest>()
    val friendships = ArrayList<Friendship>()
    val joinRequests = ArrayList<JoinRequest>()
    val meetings = ArrayList<MutableMap<String, Any?>>()
    val media = HashMap<String, MediaFile>()
    /** Each user's favourite GIFs (GifRoutes.kt), newest first. */
    val gifs = HashMap<Long, MutableList<Map<String, Any?>>>()
    val calls = HashMap<String, MutableMap<String, Any?>>()
    val wallets = HashMap<Long, Wallet>()
    val redPackets = HashMap<String, RedPacket>()
    val pointsMall = PointsMall()
    private val random = SecureRandom()
    private var nextUserId = 10001L

    @Synchronized
    fun isInvite(code: String) = code in inviteCodes

    @Synchronized
    fun findUser(username: String): User? = usersById.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    @Synchronized
    fun user(id: Long): User? = usersById[id]

    @Synchronized
    fun allUsers(): List<User> = usersById.values.toList()

    /** Adds an account; null when the username is taken. */
    @Synchronized
    fun createUser(username: String, password: String, totpSecret: String? = null): User? {
        if (findUser(username) != null) return null
        // Each user gets a ten-digit user code, first digit not 0 (what the app's friend QR code carries).
        val code = generateSequence { (1_000_000_000L + random.nextLong(9_000_000_000L)).toString() }
            .first { code -> usersById.values.none { it.code == code } }
        val user = User(nextUserId++, username, password, totpSecret, code = code)
        usersById[user.id] = user
        return user
    }

    @Synchronized
    fun updateProfile(user: User, displayName: String, avatarUrl: String?) {
        user.displayName = displayName
        // A missing avatarUrl keeps the current one; a blank one removes it.
        if (avatarUrl != null) user.avatarUrl = avatarUrl.ifEmpty { null }
    }

    /** Opens a session for the user and returns its Bearer token. */
    @Synchronized
    fun openSession(user: User): String {
        val bytes = ByteArray(24).also(random::nextBytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        sessions[token] = user.id
        return token
    }

    @Synchronized
    fun userForToken(token: String): User? = sessions[token]?.let(usersById::get)

    /** A new random id, e.g. for rooms ("!…") and messages ("$…"). */
    @Synchronized
    fun newId(prefix: String): String = prefix + ByteArray(9).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Appends an event to each user's log and wakes their open streams. */
    @Synchronized
    fun emit(userIds: Collection<Long>, name: String, data: Map<String, Any?>) {
        for (id in userIds.distinct()) {
            val user = usersById[id] ?: continue
            val pts = user.events.size + 1L
            user.events += Event(pts, name, data + ("pts" to pts))
        }
        (this as Object).notifyAll()
    }

    /** Up to [limit] events of the user after [pts]. */
    @Synchronized
    fun eventsAfter(user: User, pts: Long, limit: Int): List<Event> =
        user.events.subList(pts.coerceIn(0L, user.events.size.toLong()).toInt(), user.events.size).take(limit)

    /** Waits up to [timeoutMs] for events after [pts]; an empty list when none came. */
    @Synchronized
    fun awaitEvents(user: User, pts: Long, timeoutMs: Long): List<Event> {
        if (user.events.size <= pts) (this as Object).wait(timeoutMs)
        return eventsAfter(user, pts, Int.MAX_VALUE)
    }
}
