package app.api

import java.io.IOException

/**
 * A response outside 2xx; message is the server's error text when it sent one.
 */
class HttpStatusException(
    val code: Int,
    message: String? = null
) : IOException(message ?: "HTTP $code")
