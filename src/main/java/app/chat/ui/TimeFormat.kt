package app.chat.ui

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shows a server time as "yyyy-MM-dd HH:mm" in the device's zone. The server sends either epoch
 * milliseconds or an ISO-8601 text; anything else is shown unchanged, and null gives "".
 */
object TimeFormat {
    private val isoPatterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
    )

    @JvmStatic
    fun format(value: String?): String {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return ""
        val date = text.toLongOrNull()?.let { Date(it) } ?: parseIso(text) ?: return text
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date)
    }

    private fun parseIso(text: String): Date? {
        // "Z" is read as UTC; texts without a zone are taken as UTC as well.
        val normalized = if (text.endsWith("Z")) text.dropLast(1) + "+00:00" else text
        for (pattern in isoPatterns) {
            val parser = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            try {
                return parser.parse(normalized)
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }
}
