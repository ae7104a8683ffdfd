package app.chat.ui

import app.api.ApiConfig

/** Helpers for values the server sends as text. */
object ImageUrls {
    /** A server path ("/media/x.jpg") as an absolute URL; absolute URLs stay as they are. */
    @JvmStatic
    fun resolveImageUrl(path: String): String {
        val value = path.trim()
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        return ApiConfig.baseUrl.trimEnd('/') + "/" + value.trimStart('/')
    }
}
