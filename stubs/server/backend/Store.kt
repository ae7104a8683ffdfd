// Part of the stand-in for the app's backend (see ChatServer.kt): the in-memory state, users and
// their sessions for now. Every method locks the store, so handlers on different threads see one state.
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
)

class ChatStore(invites: Collection<String>) {
    private val inviteCodes = invites.toMutableSet()
    private val usersById = LinkedHashMap<Long, User>()
    private val sessions = HashMap<String, Long>()
    private val random = SecureRandom()
    private var nextUserId = 10001L

    @Synchronized
    fun isInvite(code: String) = code in inviteCodes

    @Synchronized
    fun findUser(username: String): User? = usersById.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    @Synchronized
    fun user(id: Long): User? = usersById[id]

    /** Adds an account; null when the username is taken. */
    @Synchronized
    fun createUser(username: String, password: String, totpSecret: String? = null): User? {
        if (findUser(username) != null) return null
        val user = User(nextUserId++, username, password, totpSecret)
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
}
