package app.data

import android.content.Context

/** The signed-in user as saved by AuthTokenManager; blank when nobody is signed in. */
class SessionStore(context: Context) {
    private val tokens = AuthTokenManager(context)

    fun currentUserId(): String = getUserId().orEmpty()

    fun currentUsername(): String = tokens.currentUsername().orEmpty()

    fun getUserId(): String? = tokens.currentUserId()?.toString()
}
