// Part of the stand-in for the app's backend (see ChatServer.kt): sign-in, registration, the own
// profile (api/auth/...), the update check (api/app-version), the discovery links and the home tab. JSON field names follow
// app.model.LoginRequest/LoginResponse/RegisterRequest/AccountProfile/UpdateProfileRequest and
// app.api.AppVersionResponse.
package backend

/**
 * Every field is nullable because a field missing from the JSON stays null; each route trims and
 * defaults only the fields it reads.
 */
class LoginBody(val username: String?, val password: String?, val code: String?, val deviceName: String?, val clientType: String?)

class RegisterBody(
    val username: String?,
    val password: String?,
    val inviteCode: String?,
    val registrationMode: String?,
    val deviceName: String?,
    val deviceId: String?,
    val clientType: String?,
    val channelCode: String?,
)

class UpdateProfileBody(val displayName: String?, val avatarUrl: String?)

/** AccountProfile on the wire. */
data class ProfileJson(val id: Long, val username: String, val displayName: String?, val avatarUrl: String?)

/** LoginResponse on the wire. */
data class LoginJson(val token: String, val user: ProfileJson)

/** AppVersionResponse on the wire. */
data class AppVersionJson(
    val updateAvailable: Boolean,
    val version: String,
    val downloadUrl: String,
    val notes: String,
    val forceUpdate: Boolean,
)

/**
 * Only id, username, display name and avatar reach the wire, so the password and TOTP secret never
 * leave the store.
 */
fun User.toJson() = ProfileJson(id, username, displayName, avatarUrl)

fun installAuthRoutes(router: Router, store: ChatStore, options: ServerOptions) {
    /**
     * Checks run in a fixed order: empty fields give 400, bad credentials give 401, then the TOTP
     * check runs only for accounts with a secret, and only then is a session token opened.
     */
    router.post("api/auth/login") { call ->
        val body = call.body(LoginBody::class.java)
        val username = body.username?.trim().orEmpty()
        val password = body.password.orEmpty()
        if (username.isEmpty() || password.isEmpty()) throw badRequest("请输入用户ID和密码")
        // takeIf turns a wrong password into null, so an unknown user and a wrong password get the
        // same 401.
        val user = store.findUser(username)?.takeIf { it.password == password }
            ?: throw ApiException(401, "M_FORBIDDEN", "INVALID_CREDENTIALS", "用户ID或密码错误")
        val secret = user.totpSecret
        if (secret != null) {
            val code = body.code?.trim().orEmpty()
            // A missing code gets its own TOTP_REQUIRED error, distinct from TOTP_INVALID for a
            // wrong code.
            if (code.isEmpty()) {
                throw ApiException(401, "M_FORBIDDEN", "TOTP_REQUIRED", "已开启 Google 验证，请输入 6 位动态验证码")
            }
            if (!Totp.verify(secret, code, System.currentTimeMillis())) {
                throw ApiException(401, "M_FORBIDDEN", "TOTP_INVALID", "Google 动态验证码错误")
            }
        }
        LoginJson(store.openSession(user), user.toJson())
    }

    /**
     * The invite must be present (400) and known (403) before any user is created, and
     * registration ends signed in, with a session just like login.
     */
    router.post("api/auth/register") { call ->
        val body = call.body(RegisterBody::class.java)
        val username = body.username?.trim().orEmpty()
        val password = body.password.orEmpty()
        val invite = body.inviteCode?.trim().orEmpty()
        if (username.isEmpty() || password.isEmpty()) throw badRequest("请输入用户ID和密码")
        if (invite.isEmpty()) throw badRequest("请输入邀请码", "INVITE_REQUIRED")
        if (!store.isInvite(invite)) throw ApiException(403, "M_FORBIDDEN", "INVALID_INVITE", "邀请码无效")
        // A null from createUser is answered as a taken username with 409.
        val user = store.createUser(username, password)
            ?: throw ApiException(409, "M_USER_IN_USE", "USERNAME_TAKEN", "用户ID已被注册")
        LoginJson(store.openSession(user), user.toJson())
    }

    router.get("api/auth/me") { call -> call.user.toJson() }

    /**
     * A blank display name is rejected, but a null avatar URL is passed on as null. The reply is
     * the same user object, read after the update.
     */
    router.put("api/auth/me") { call ->
        val user = call.user
        val body = call.body(UpdateProfileBody::class.java)
        val displayName = body.displayName?.trim().orEmpty()
        if (displayName.isEmpty()) throw badRequest("昵称不能为空", "INVALID_DISPLAY_NAME")
        store.updateProfile(user, displayName, body.avatarUrl?.trim())
        user.toJson()
    }

    /**
     * Reading call.user only makes the route need a signed-in caller; its value is not used here
     * or in the home-tab route below.
     */
    router.get("api/discovery") { call ->
        call.user
        // Description and iconUrl are always null and still appear in the JSON, since the
        // serializer writes nulls.
        options.links.map { (name, link) -> mapOf("name" to name, "description" to null, "iconUrl" to null, "link" to link) }
    }

    // AppHomeTab on the wire; a blank link when no home tab is named.
    router.get("api/app-home-tab") { call ->
        call.user
        // With no home tab set, the name and link are both empty strings.
        val (name, link) = options.homeTab ?: ("" to "")
        mapOf("name" to name, "discoveryId" to null, "link" to link)
    }

    /**
     * No sign-in is read here. Without a latest version, the asked version is echoed back, so
     * updateAvailable is false; for example, latest 1.8.0 against asked 1.7.9 gives true. With min
     * 1.5 and asked 1.4.2, forceUpdate is true.
     */
    router.get("api/app-version") { call ->
        val asked = call.query("version").orEmpty()
        val latest = options.latestVersion ?: asked
        val minimum = options.minVersion
        AppVersionJson(
            updateAvailable = compareVersions(latest, asked) > 0,
            version = latest,
            downloadUrl = options.downloadUrl,
            notes = options.releaseNotes,
            forceUpdate = minimum != null && compareVersions(minimum, asked) > 0,
        )
    }
}

/** Compares dotted versions numerically part by part ("1.10" > "1.9"); a missing part counts as 0. */
fun compareVersions(a: String, b: String): Int {
    // Each part keeps only its leading digits: "2rc3" gives 2, while "rc" and "" give 0, so a
    // missing version parses as [0].
    fun parts(v: String) = v.trim().split('.').map { part -> part.takeWhile(Char::isDigit).toLongOrNull() ?: 0 }
    val left = parts(a)
    val right = parts(b)
    // The shorter list is padded with 0, so "1.0" equals "1", and "1.10" against "1.9" returns
    // positive at index 1. Only the sign is meaningful.
    for (i in 0 until maxOf(left.size, right.size)) {
        val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        if (diff != 0) return diff
    }
    return 0
}
