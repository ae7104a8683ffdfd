/*
 * Formatting helpers for conversation rows: clock times as HH:mm, bare sender ids, and an avatar
 * color picked from a fixed six-color palette by hashing the name.
 */
package app.chat.ui2

import com.cysara.changliao.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ConversationUtils {
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    val avatarResIds = listOf(
        R.color.design_default_color_surface,
        R.color.design_default_color_surface2,
        R.color.design_default_color_primary,
        R.color.design_default_color_secondary,
        R.color.design_default_color_tertiary,
        R.color.design_default_color_surface_variant
    )

    fun formatTime(timestamp: Long?): String {
        // Null, zero or negative timestamps give an empty string instead of a 1970 time.
        return if (timestamp == null || timestamp <= 0L) "" else timeFormat.format(Date(timestamp))
    }

    fun stripSenderPrefix(sender: String?): String? {
        if (sender.isNullOrBlank()) {
            return null
        }

        var result = sender
        // Only ids that start with "@" and contain ":" are cut, so "@bob:host" becomes "bob". Both
        // "@bob" and "bob:host" come back unchanged.
        if (result.startsWith("@")) {
            if (result.contains(":")) {
                val endIndex = result.indexOf(':')
                result = result.substring(1, endIndex)
            }
        }
        return result
    }

    fun avatarResId(name: String): Int {
        // Masking with Int.MAX_VALUE clears the sign bit, so the index is never negative. A hash
        // of -7 becomes 2147483641, and 2147483641 % 6 = 1. The same name always gets the same
        // color.
        val index = (name.hashCode() and Int.MAX_VALUE) % avatarResIds.size
        return avatarResIds[index]
    }

    /** The same palette pick as [avatarResId]. */
    fun avatarColor(name: String): Int = avatarResId(name)
}
