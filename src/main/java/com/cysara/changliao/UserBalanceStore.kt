package com.cysara.changliao

import android.content.Context
import app.api.JsonCodec
import com.google.gson.reflect.TypeToken

/** The balances of the users whose cards were opened, newest first (kept on this device). */
object UserBalanceStore {
    private const val PREFS = "im_user_balances"
    private const val KEY = "balances"

    @JvmStatic
    fun load(context: Context): List<UserBalanceInfo> {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        val type = object : TypeToken<List<UserBalanceInfo>>() {}.type
        return runCatching { JsonCodec.gson.fromJson<List<UserBalanceInfo>>(json, type) }.getOrNull().orEmpty()
    }

    /** Saves [info], replacing the earlier entry of the same user. */
    @JvmStatic
    fun save(context: Context, info: UserBalanceInfo) {
        val list = listOf(info) + load(context).filter { it.userId != info.userId }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, JsonCodec.gson.toJson(list)).apply()
    }
}
