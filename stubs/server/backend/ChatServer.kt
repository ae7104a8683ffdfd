// Stand-in for the app's chat backend, which is not available: a small HTTP server on 127.0.0.1
// that answers the app's REST API (app/api/ChatApi.kt) from in-memory state, with the JSON shapes of
// app/model and Bearer tokens handed out at login and registration: accounts and the update check
// (AuthRoutes.kt), rooms, messages, recall, pins, catch-up and the event stream GET api/events/stream
// (RoomRoutes.kt), group search, join requests, invites and management (GroupRoutes.kt), friends,
// friend requests and the user search (FriendRoutes.kt), meetings
// (MeetingRoutes.kt), uploaded files (MediaRoutes.kt), favourite GIFs (GifRoutes.kt), a room's media
// (RoomMediaRoutes.kt), 1:1 calls (CallRoutes.kt), wallets,
// real-name records and red packets (WalletRoutes.kt), the points mall (PointsRoutes.kt) and the
// global search (SearchRoutes.kt).
//
// Start (classes compiled from stubs/server, with kotlin-stdlib and gson on the class path):
//   java -cp <classes>:<kotlin-stdlib.jar>:<gson.jar> backend.ChatServerKt --port 19086 \
//     --invite WELCOME1 --user alice:secret --user bob:secret:JBSWY3DPEHPK3PXP --latest-version 1.8.0
// then point the app at it with -Dchangliao.api.base=http://127.0.0.1:19086/ (app.api.ApiConfig).
// Options: --port N (0 = a free port; default 0), --invite CODE (repeatable), --user
// username:password[:base32TotpSecret] (repeatable), --latest-version X.Y.Z, --min-version X.Y.Z
// (older asked versions get forceUpdate), --download-url URL, --release-notes TEXT, --link name=url
// (repeatable: the discovery tab's links), --message from:to:text (repeatable: a direct message
// from user `from` to user `to`, sent in order at start), --ice-server url[,username,credential]
// (repeatable: the ICE servers offered to calls), --balance username:yuan (repeatable: an opening
// balance), --identity username:approved|rejected[:reason] (repeatable: the outcome of the user's
// real-name review), --points username:N (repeatable: opening points), --checkin-points N (the daily
// check-in reward; default 10, 0 closes check-in), --product name:points:stock[:description[:imageUrl,…]]
// (repeatable: the points mall's products, numbered from 1), --home-tab name=url (the main screen's home tab;
// without it none is named).
// Tests in the same JVM: ChatServer(ServerOptions(...)).start() returns the port; stop() ends it.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Nulls are written out, so every field of a model appears in the JSON; whole numbers read as Long. */
val JSON: Gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

class SeedUser(val username: String, val password: String, val totpSecret: String? = null)

class ServerOptions(
    val port: Int = 0,
    val invites: List<String> = emptyList(),
    val users: List<SeedUser> = emptyList(),
    val latestVersion: String? = null,
    val minVersion: String? = null,
    val downloadUrl: String = "",
    val releaseNotes: String = "",
    val links: List<Pair<String, String>> = emptyList(),
    val messages: List<Triple<String, String, String>> = emptyList(),
    val iceServers: List<List<String>> = emptyList(),
    val balances: List<Pair<String, Long>> = emptyList(),
    val identities: List<Triple<String, String, String>> = emptyList(),
    val points: List<Pair<String, Long>> = emptyList(),
    val checkinPoints: Long = 10,
    val products: List<Map<String, Any?>> = emptyList(),
    val homeTab: Pair<String, String>? = null,
) {
    companion object {
        fun parse(args: Array<String>): ServerOptions {
            var port = 0
            val invites = mutableListOf<String>()
            val users = mutableListOf<SeedUser>()
            var latest: String? = null
            var minimum: String? = null
            var downloadUrl = ""
            var notes = ""
            val links = mutableListOf<Pair<String, String>>()
            val messages = mutableListOf<Triple<String, String, String>>()
            val iceServers = mutableListOf<List<String>>()
            val balances = mutableListOf<Pair<String, Long>>()
            val identities = mutableListOf<Triple<String, String, String>>()
            val points = mutableListOf<Pair<String, Long>>()
            var checkinPoints = 10L
            val products = mutableListOf<Map<String, Any?>>()
            var homeTab: Pair<String, String>? = null
            var i = 0
            while (i < args.size) {
                val name = args[i]
                val value = args.getOrNull(i + 1) ?: throw IllegalArgumentException("$name needs a value")
                when (name) {
                    "--port" -> port = value.toInt()
                    "--invite" -> invites += value
                    "--user" -> {
                        val parts = value.split(':', limit = 3)
                        require(parts.size >= 2) { "--user takes username:password[:base32TotpSecret]" }
                        users += SeedUser(parts[0], parts[1], parts.getOrNull(2)?.takeIf { it.isNotEmpty() })
                    }
                    "--latest-version" -> latest = value
                    "--min-version" -> minimum = value
                    "--download-url" -> downloadUrl = value
                    "--release-notes" -> notes = value
                    "--link" -> value.split('=', limit = 2).let { require(it.size == 2) { "--link takes name=url" }; links += it[0] to it[1] }
                    "--message" -> value.split(':', limit = 3).let {
                        require(it.size == 3) { "--message takes from:to:text" }
                        messages += Triple(it[0], it[1], it[2])
                    }
                    "--ice-server" -> iceServers += value.split(',')
                    "--balance" -> value.split(':').let {
                        require(it.size == 2 && cents(it[1]) != null) { "--balance takes username:yuan" }
                        balances += it[0] to cents(it[1])!!
                    }
                    "--identity" -> value.split(':', limit = 3).let {
                        require(it.size >= 2) { "--identity takes username:approved|rejected[:reason]" }
                        identities += Triple(it[0], it[1], it.getOrElse(2) { "" })
                    }
                    "--points" -> value.split(':').let {
                        require(it.size == 2 && it[1].toLongOrNull() != null) { "--points takes username:N" }
                        points += it[0] to it[1].toLong()
                    }
                    "--checkin-points" -> checkinPoints = value.toLong()
                    "--product" -> products += productOption(value)
                    "--home-tab" -> value.split('=', limit = 2).let { require(it.size == 2) { "--home-tab takes name=url" }; homeTab = it[0] to it[1] }
                    else -> throw IllegalArgumentException("unknown option $name")
                }
                i += 2
            }
            return ServerOptions(port, invites, users, latest, minimum, downloadUrl, notes, links, messages, iceServers, balances, identities,
                points, checkinPoints, products, homeTab)
        }
    }
}

class ChatServer(val options: ServerOptions = ServerOptions()) {
    val store = ChatStore(options.invites)
    val router = Router()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        for (seed in options.users) {
            seed.totpSecret?.let(Totp::decodeBase32)
            requireNotNull(store.createUser(seed.username, seed.password, seed.totpSecret)) { "user ${seed.username} given twice" }
        }
        installAuthRoutes(router, store, options)
        installRoomRoutes(router, store)
        installGroupRoutes(router, store)
        installFriendRoutes(router, store)
        installMeetingRoutes(router, store)
        installMediaRoutes(router, store)
        installGifRoutes(router, store)
        installRoomMediaRoutes(router, store)
        installCallRoutes(router, store, options)
        installWalletRoutes(router, store, options)
        installPointsRoutes(router, store, options)
        installSearchRoutes(router, store)
        for ((from, to, text) in options.messages) {
            val sender = requireNotNull(store.findUser(from)) { "--message: no user $from" }
            val room = store.directRoom(sender, requireNotNull(store.findUser(to)) { "--message: no user $to" })
            store.postMessage(room, sender, mapOf("body" to text))
        }
    }

    val port: Int get() = server?.address?.port ?: throw IllegalStateException("server not started")

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Starts listening on 127.0.0.1 and returns the port. */
    fun start(): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), options.port), 0)
        // A thread per open request, so long-lived responses (the event stream) block no one else.
        val pool = Executors.newCachedThreadPool()
        http.executor = pool
        http.createContext("/") { exchange -> exchange.use(::dispatch) }
        http.start()
        server = http
        executor = pool
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The current dynamic code for a base32 secret, as an authenticator app shows it. */
    fun totp(secret: String, timeMillis: Long): String = Totp.code(secret, timeMillis)

    private fun dispatch(exchange: HttpExchange) {
        try {
            val (handler, params) = router.match(exchange.requestMethod, exchange.requestURI.rawPath)
                ?: throw ApiException(404, "M_UNRECOGNIZED", "NOT_FOUND", "接口不存在")
            val call = Call(exchange, params, store)
            val result = handler(call)
            if (!call.handled) respond(exchange, 200, if (result == Unit) emptyMap<String, Any>() else result)
        } catch (e: ApiException) {
            respond(exchange, e.status, e.body())
        } catch (e: Exception) {
            e.printStackTrace()
            respond(exchange, 500, ApiException(500, "M_UNKNOWN", "INTERNAL_ERROR", "服务器错误").body())
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = JSON.toJson(body).toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = ChatServer(ServerOptions.parse(args))
    val port = server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("ChatServer listening on http://127.0.0.1:$port/")
}
