package com.cysara.changliao

import android.content.Context
import app.api.JsonCodec

/**
 * Contacts kept on this device: the users blocked from the user card (their messages are no
 * longer wanted) and the last card details seen for each user.
 */
object ContactManager {
    private const val PREFS = "im_contacts"
    private const val KEY_BLOCKED = "blocked_user_ids"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getBlockedFromContacts(context: Context): Set<Long> =
        prefs(context).getStringSet(KEY_BLOCKED, emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    @JvmStatic
    fun blockFromContacts(context: Context, userId: Long) = saveBlocked(context, getBlockedFromContacts(context) + userId)

    @JvmStatic
    fun unblockFromContacts(context: Context, userId: Long) = saveBlocked(context, getBlockedFromContacts(context) - userId)

    private fun saveBlocked(context: Context, ids: Set<Long>) {
        prefs(context).edit().putStringSet(KEY_BLOCKED, ids.mapTo(HashSet()) { it.toString() }).apply()
    }

    /** Stores the card details of [userId]; a remark / privileged flag, when given, is kept with it. */
    @JvmStatic
    fun updateContactFromDetail(context: Context, userId: Long, info: UserInfo, remark: String?, privileged: Boolean?) {
        val key = "contact_" + (if (userId > 0L) userId.toString() else info.userName)
        val previous = getContact(context, userId, info.userName)
        val stored = StoredContact(
            info = info,
            remark = remark ?: previous?.remark,
            privileged = privileged ?: previous?.privileged ?: false,
        )
        prefs(context).edit().putString(key, JsonCodec.gson.toJson(stored)).apply()
    }

    /** The stored details of a user (by id, else by username), or null. */
    @JvmStatic
    fun getContact(context: Context, userId: Long, userName: String): StoredContact? {
        val key = "contact_" + (if (userId > 0L) userId.toString() else userName)
        val json = prefs(context).getString(key, null) ?: return null
        return runCatching { JsonCodec.gson.fromJson(json, StoredContact::class.java) }.getOrNull()
    }

    data class StoredContact(val info: UserInfo, val remark: String?, val privileged: Boolean)
}
