package app.data

import android.content.Context

/**
 * The saved login: token, user id and username in the SharedPreferences file "im_auth". Every
 * instance reads the same file, so a login saved on one screen is seen by all others.
 */
class AuthTokenManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("im_auth", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun saveSession(token: String, userId: Long, username: String) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, username)
            .commit()
    }

    fun saveUsername(username: String) {
        prefs.edit().putString(KEY_USERNAME, username).commit()
    }

    fun currentUserId(): Long? = if (prefs.contains(KEY_USER_ID)) prefs.getLong(KEY_USER_ID, 0L) else null

    fun currentUsername(): String? = prefs.getString(KEY_USERNAME, null)

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USERNAME = "username"
    }
}
