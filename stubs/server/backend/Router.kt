// Part of the stand-in for the app's backend (see ChatServer.kt): request routing, the per-request
// Call and the error answer every non-2xx response carries.
package backend

import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** A refused request; ChatServer answers it with the error body the app's ApiErrorEnvelope reads. */
class ApiException(
    val status: Int,
    val errcode: String,
    val code: String,
    override val message: String,
) : RuntimeException(message) {
    fun body(): Map<String, Any> =
        mapOf("error" to mapOf("errcode" to errcode, "error" to message, "code" to code, "message" to message))
}

fun badRequest(message: String, code: String = "BAD_REQUEST") = ApiException(400, "M_INVALID_PARAM", code, message)

fun unauthorized(message: String, code: String = "UNAUTHORIZED") = ApiException(401, "M_UNKNOWN_TOKEN", code, message)

fun notFound(message: String) = ApiException(404, "M_NOT_FOUND", "NOT_FOUND", message)

/** One request: path parameters, query, JSON body and the signed-in user (Bearer token). */
class Call(val exchange: HttpExchange, val params: Map<String, String>, private val store: ChatStore) {
    /** Set by a handler that wrote its own response (the event stream will); the router then writes nothing. */
    var handled = false

    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            decodeQuery(parts[0]) to decodeQuery(parts.getOrElse(1) { "" })
        }
    }

    val token: String? by lazy {
        exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
    }

    /** The user the Bearer token belongs to; 401 when the token is missing or unknown. */
    val user: User by lazy {
        val token = token ?: throw unauthorized("未登录", "MISSING_TOKEN")
        store.userForToken(token) ?: throw unauthorized("登录已失效，请重新登录")
    }

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = query[name]

    fun <T> body(type: Class<T>): T {
        val text = exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)
        return try {
            JSON.fromJson(text, type)
        } catch (e: JsonParseException) {
            null
        } ?: throw ApiException(400, "M_NOT_JSON", "BAD_JSON", "请求内容无效")
    }

    private fun decodeQuery(text: String) = URLDecoder.decode(text, StandardCharsets.UTF_8)
}

typealias Handler = (Call) -> Any?

/** Routes by method and path pattern; `{name}` matches one path segment and is handed over decoded. */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: Handler)

    private val routes = mutableListOf<Route>()

    fun add(method: String, pattern: String, handler: Handler) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    fun get(pattern: String, handler: Handler) = add("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = add("POST", pattern, handler)
    fun put(pattern: String, handler: Handler) = add("PUT", pattern, handler)
    fun delete(pattern: String, handler: Handler) = add("DELETE", pattern, handler)

    /** The handler for the request and its path parameters, or null when no route matches. */
    fun match(method: String, rawPath: String): Pair<Handler, Map<String, String>>? {
        val parts = rawPath.trim('/').split('/')
        for (route in routes) {
            if (route.method != method || route.segments.size != parts.size) continue
            val params = HashMap<String, String>()
            val matches = route.segments.indices.all { i ->
                val segment = route.segments[i]
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    params[segment.substring(1, segment.length - 1)] = decodePath(parts[i])
                    true
                } else {
                    segment == parts[i]
                }
            }
            if (matches) return route.handler to params
        }
        return null
    }

    // In a path, '+' is a plus sign, not a space.
    private fun decodePath(segment: String) = URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8)
}
