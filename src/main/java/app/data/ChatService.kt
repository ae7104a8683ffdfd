package app.data

import android.content.Context
import app.api.ApiConfig
import app.api.ChatApi
import app.api.ContinuationCallback
import app.api.HttpClientFactory
import app.api.JsonCodec
import app.model.ApiErrorEnvelope
import app.model.ChatMessage
import app.model.CreateDmRequest
import app.model.CreateDmResponse
import app.model.CreateGroupRequest
import app.model.CreateRedPacketRequest
import app.model.CreateRedPacketResponse
import app.model.FriendSummary
import app.model.GroupJoinRequest
import app.model.IceServersResponse
import app.model.Identity
import app.model.LoginRequest
import app.model.LoginResponse
import app.model.MarkReadRequest
import app.model.PayoutAccount
import app.model.RedPacketDetail
import app.model.RegisterRequest
import app.model.RoomMediaPage
import app.model.RoomMembersPage
import app.model.RoomMessagesPage
import app.model.RoomPreferencesRequest
import app.model.RoomProfile
import app.model.RoomSummary
import app.model.SendMessageRequest
import app.model.SetPaymentPasswordRequest
import app.model.SubmitIdentityRequest
import app.model.CreateWithdrawalRequest
import app.model.TimelineEvent
import app.model.UpdateProfileRequest
import app.model.UpdateRemarkRequest
import app.model.UploadUrlRequest
import app.model.UploadUrlResponse
import app.model.UserBalances
import app.model.UserCard
import app.model.UserPoints
import app.model.UserProfile
import app.model.WalletSnapshot
import app.model.WithdrawalRequest
import app.notify.EventBus
import app.notify.EventServiceManager
import com.cysara.changliao.UserInfo
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URLEncoder

/**
 * The app's one door to the server and to the device's cache. Every screen builds its own
 * instance; the HTTP client, the API proxy and the sync event stream are shared by all of them.
 * Members that return a Result turn a failed call into a failure carrying the server's message.
 */
class ChatService(context: Context) {
    private val context: Context = context.applicationContext
    private val tokens = AuthTokenManager(this.context)

    /** The REST API at the current server address. */
    val apiService: ChatApi get() = api(context)

    val sessionStore = SessionStore(this.context)

    val roomStore = RoomStore(this.context)

    // Server address and reachability

    /** The address set outside the app (system property "changliao.api.base"), or null. */
    suspend fun getConfiguredApiDomain(): String? = System.getProperty("changliao.api.base")?.takeIf { it.isNotBlank() }

    /** True only when a login is saved and the server accepts its token at `domain`. */
    suspend fun isSessionValid(domain: String): Boolean {
        val token = tokens.getToken() ?: return false
        val url = (if (domain.endsWith("/")) domain else "$domain/") + "api/auth/me"
        return try {
            val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
            execute(request)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    // Session

    /** Logs in; the optional code is the 6-digit dynamic verification code. */
    suspend fun login(username: String, password: String, code: String?): Result<LoginResponse> {
        val result = call { apiService.login(LoginRequest(username = username, password = password, code = code)) }
        result.onSuccess { saveLogin(it, username) }
        return result
    }

    /** Registers an account and signs it in. */
    suspend fun register(username: String, password: String, inviteCode: String, registrationMode: String): Result<LoginResponse> {
        val request = RegisterRequest(username = username, password = password, inviteCode = inviteCode, registrationMode = registrationMode)
        val result = call { apiService.register(request) }
        result.onSuccess { saveLogin(it, username) }
        return result
    }

    private fun saveLogin(response: LoginResponse, username: String) {
        tokens.saveSession(response.token, response.user.id, response.user.username.ifBlank { username })
        // A stream still open for an earlier login is replaced by one for the new token.
        EventServiceManager.stop()
        EventServiceManager.start(context)
    }

    /** Reloads the signed-in user and keeps the saved username current. */
    suspend fun fetchCurrentUser(): Result<Unit> = call {
        val me = apiService.getMe()
        if (me.username.isNotBlank()) tokens.saveUsername(me.username)
    }

    suspend fun fetchUserInfo(code: String?): Result<UserProfile> = call { apiService.getUserByCode(code.orEmpty()) }

    suspend fun updateProfile(displayName: String?, avatarUrl: String?): Result<Unit> = call {
        apiService.updateMe(UpdateProfileRequest(displayName = displayName.orEmpty(), avatarUrl = avatarUrl.orEmpty()))
        Unit
    }

    /** Signs out: the saved login, the event stream and the local cache go. */
    fun clearSessionData() {
        tokens.clear()
        EventServiceManager.stop()
        clearLocalCache()
    }

    fun clearLocalCache() {
        roomStore.clear()
        EventBus.latestByRoom.clear()
    }

    fun getCurrentUserId(): String? = sessionStore.getUserId()

    /** True for the signed-in user's id, username or "@username:server" form. */
    fun isCurrentUser(sender: String?): Boolean {
        if (sender.isNullOrBlank()) return false
        val username = sessionStore.currentUsername()
        val localPart = if (sender.startsWith("@") && sender.contains(":")) sender.substring(1, sender.indexOf(':')) else sender
        return sender == sessionStore.getUserId() || (username.isNotEmpty() && (sender == username || localPart == username))
    }

    // Rooms

    /** The room list from the server; it also replaces the cached list. */
    suspend fun fetchRooms(): Result<List<RoomSummary>> {
        val result = call { apiService.getRooms() }
        result.onSuccess { rooms -> io { roomStore.saveRooms(rooms) } }
        return result
    }

    /**
     * The conversation list. With preferLocal a cached list is returned at once (and, with
     * rescheduleRoomSync, refreshed in the background); otherwise the server is asked, and the
     * cached list is the fallback when it cannot be reached.
     */
    suspend fun getConversations(preferLocal: Boolean, rescheduleRoomSync: Boolean): List<RoomSummary> {
        if (preferLocal) {
            val cached = io { roomStore.loadRooms() }
            if (cached.isNotEmpty()) {
                if (rescheduleRoomSync) EventServiceManager.scope.launch { syncRooms(silent = true) }
                return cached
            }
        }
        return fetchRooms().getOrElse { error ->
            syncEvents.tryEmit(SyncEvent.Error(error.message ?: error.toString()))
            io { roomStore.loadRooms() }
        }
    }

    /**
     * Replays the updates missed since the saved position (each one reaches EventBus as if it
     * had come from the event stream), then reloads the room list. Failures are reported to
     * getSyncEvents() unless silent.
     */
    suspend fun syncRooms(silent: Boolean?): Result<Unit> {
        val result = syncLock.withLock {
            call {
                io {
                    // The first sync of a login only moves the position forward: old history is not
                    // replayed as new events.
                    val replay = roomStore.getLastPts() > 0L
                    EventSyncLoop(this) { eventName, data -> if (replay) EventBus.dispatch(eventName, JsonCodec.gson.toJson(data)) }.run()
                }
                val rooms = apiService.getRooms()
                io { roomStore.saveRooms(rooms) }
            }
        }
        result.onSuccess { syncEvents.tryEmit(SyncEvent.Synced) }
            .onFailure { if (silent != true) syncEvents.tryEmit(SyncEvent.Error(it.message ?: it.toString())) }
        return result
    }

    /** Starts the event stream for a saved login and catches up with the server. */
    suspend fun warmUp() {
        if (tokens.getToken() == null) return
        EventServiceManager.start(context)
        syncRooms(silent = false)
    }

    fun getSyncEvents(): Flow<SyncEvent> = syncEvents.asSharedFlow()

    /**
     * The title to show for a room. The given name wins when it is not blank, unless
     * preferCached asks for the cached room title first.
     */
    fun getRoomTitle(roomId: String, name: String?, preferCached: Boolean): String {
        val room = roomStore.cachedSummary(roomId)
        val cached = room?.title?.takeIf { it.isNotBlank() && !it.startsWith("!") } ?: room?.name?.takeIf { it.isNotBlank() }
        val given = name?.takeIf { it.isNotBlank() }
        return (if (preferCached) cached ?: given else given ?: cached) ?: roomId
    }

    suspend fun setRoomFlags(roomId: String, pinned: Boolean?, muted: Boolean?, archived: Boolean?): Result<Unit> = call {
        apiService.updateRoomPreferences(encode(roomId), RoomPreferencesRequest(pinned = pinned, muted = muted, archived = archived))
        io {
            roomStore.updateSummary(roomId) {
                it.copy(pinned = pinned ?: it.pinned, muted = muted ?: it.muted, archived = archived ?: it.archived)
            }
        }
    }

    /** Marks every cached room that has unread messages as read, on the server and here. */
    suspend fun markAllRead(): Result<Unit> = call {
        io { roomStore.loadRooms() }.filter { it.unreadCount > 0 || it.mentioned }.forEach { room ->
            apiService.markRoomRead(encode(room.roomId), MarkReadRequest())
            io { roomStore.markRoomRead(room.roomId) }
        }
    }

    /** Creates a group named `name`, or with type "direct" the direct room with user `name`. */
    suspend fun createRoom(type: String?, name: String?): Result<CreateDmResponse> = call {
        if (type == "direct") {
            apiService.createDirectRoom(CreateDmRequest(target = name.orEmpty()))
        } else {
            apiService.createGroup(CreateGroupRequest(name = name.orEmpty(), members = emptyList()))
        }
    }

    /** The direct room with the user whose id is given, created on first use. */
    suspend fun getDirectRoom(userId: Long): Result<CreateDmResponse> = call {
        apiService.createDirectRoom(CreateDmRequest(target = userId.toString()))
    }

    // Messages

    /** The newest page of a room, or the page before `before` (a timestamp). */
    suspend fun loadHistory(roomId: String, before: Long? = null): Result<RoomMessagesPage> = call {
        keepPage(roomId, apiService.getRoomMessages(encode(roomId), "latest", PAGE_SIZE, before, null, null, null))
    }

    /** The page around one event, for jumping to it. */
    suspend fun loadHistoryAround(roomId: String, eventId: String): Result<RoomMessagesPage> = call {
        keepPage(roomId, apiService.getRoomMessages(encode(roomId), "anchor", PAGE_SIZE, null, eventId, PAGE_SIZE / 2, PAGE_SIZE / 2))
    }

    private suspend fun keepPage(roomId: String, page: RoomMessagesPage): RoomMessagesPage = io {
        roomStore.saveMessages(roomId, page.messages)
        page.copy(messages = page.messages.filter { !roomStore.isRemoved(roomId, it.eventId) })
    }

    /** Keeps an incoming or sent message in the cache and moves the room's preview to it. */
    fun cacheMessage(roomId: String, message: ChatMessage) {
        if (roomStore.isRemoved(roomId, message.eventId)) return
        roomStore.saveMessage(roomId, message)
        val ts = message.timestamp ?: return
        roomStore.updateSummary(roomId) { room ->
            if ((room.lastMessageTs ?: 0L) > ts) room
            else room.copy(lastMessageBody = message.body, lastMessageSender = message.sender, lastMessageSenderName = message.senderName, lastMessageTs = ts)
        }
    }

    /** True when the event was removed here (recalled, deleted by the server or on this device). */
    fun isEventRemoved(roomId: String, eventId: String?): Boolean = roomStore.isRemoved(roomId, eventId)

    suspend fun recall(roomId: String, eventId: String): Result<Unit> = call {
        RecallEventLambda(this, encode(roomId), encode(eventId)).invoke()
    }

    /** Unpins a message. */
    suspend fun unpinMessage(roomId: String, messageId: String): Result<Unit> = call {
        apiService.unpinMessage(encode(roomId), encode(messageId))
    }

    /** The pinned messages of a room. */
    suspend fun getPinnedMessages(roomId: String): Result<List<TimelineEvent>> = call { apiService.getRoomPins(encode(roomId)) }

    /** Sends a copy of the message to another room; throws when the server refuses. */
    suspend fun forwardMessage(roomId: String, message: ChatMessage): ChatMessage {
        val request = SendMessageRequest(
            msgtype = message.msgtype, body = message.body, mediaUrl = message.mediaUrl, thumbnailUrl = message.thumbnailUrl,
            fileName = message.fileName, mimeType = message.mimeType, fileSize = message.fileSize, images = message.images,
            durationSeconds = message.durationSeconds, roundVideo = message.roundVideo, contactUserId = message.contactUserId,
            contactUsername = message.contactUsername, contactDisplayName = message.contactDisplayName,
            contactAvatarUrl = message.contactAvatarUrl,
        )
        val sent = call { apiService.sendMessage(encode(roomId), request).message }.getOrThrow()
        io { cacheMessage(roomId, sent) }
        return sent
    }

    // Room profile and members

    /** The room profile, with its media summary when includeMediaSummary. */
    suspend fun getRoomProfile(roomId: String, includeMediaSummary: Boolean): Result<RoomProfile> = call {
        apiService.getRoomProfile(encode(roomId), includeMediaSummary)
    }

    suspend fun getRoomMembers(roomId: String, offset: Int, limit: Int, query: String): Result<RoomMembersPage> = call {
        apiService.getRoomMembers(encode(roomId), offset, limit, query)
    }

    /** Mutes or unmutes a member ({"muted": 1|0}). */
    suspend fun setMemberMuted(roomId: String, username: String, muted: Boolean): Result<Unit> = call {
        apiService.setMemberMuted(roomId, username, mapOf("muted" to if (muted) 1 else 0))
    }

    /** Removes a member from the room. */
    suspend fun removeRoomMember(roomId: String, username: String): Result<Unit> = call {
        apiService.removeRoomMember(roomId, username)
    }

    suspend fun getRoomMedia(roomId: String, type: String, pageSize: Int, before: Long?): Result<RoomMediaPage> = call {
        apiService.getRoomMedia(encode(roomId), type, pageSize, before)
    }

    // Search, calls, meetings

    suspend fun search(keyword: String): Result<JsonObject> = call { apiService.search(keyword) }

    suspend fun getIceServers(): Result<IceServersResponse> = call { apiService.getSystemCapabilities() }

    suspend fun getMeetings(): Result<JsonObject> = call { apiService.getMeetings() }

    suspend fun createMeetingRoom(): Result<JsonObject> = call { apiService.createMeeting() }

    // Call signalling and meeting page requests (call screen, meeting window)

    suspend fun createCall(request: app.model.CallCreateRequest): Result<app.model.CallCreateResponse> = call { apiService.createCall(request) }

    suspend fun getCallSignals(callId: String, after: Long): Result<app.model.CallSignalsResponse> = call { apiService.getCallSignals(callId, after) }

    suspend fun answerCall(callId: String, request: app.model.CallAnswerRequest): Result<Map<String, String>> = call { apiService.answerCall(callId, request) }

    suspend fun sendCallCandidate(callId: String, request: app.model.CallCandidateRequest): Result<Map<String, String>> = call { apiService.sendCallCandidates(callId, request) }

    suspend fun endCall(callId: String, reason: String): Result<Map<String, String>> = call { apiService.endCall(callId, app.model.CallEndRequest(reason)) }

    suspend fun meetingRequest(roomId: String, body: JsonObject): Result<JsonObject> = call { apiService.sendMeetingAction(roomId, body) }

    // Wallet, red packets, identity

    /** Sets the payment password; currentPassword is needed when one is already set. */
    suspend fun updatePaymentPassword(currentPassword: String?, newPassword: String?): Result<Unit> = call {
        apiService.updatePaymentPassword(SetPaymentPasswordRequest(password = newPassword.orEmpty(), oldPassword = currentPassword.orEmpty()))
        Unit
    }

    /** Claims a red packet and returns its details. */
    suspend fun claimRedPacket(packetId: String): Result<RedPacketDetail> = call { apiService.claimRedPacket(packetId) }

    /** Sends a red packet to a room. */
    suspend fun sendRedPacket(roomId: String, request: CreateRedPacketRequest): Result<CreateRedPacketResponse> {
        val result = call { apiService.sendRedPacket(encode(roomId), request) }
        result.getOrNull()?.message?.let { message -> io { cacheMessage(roomId, message) } }
        return result
    }

    suspend fun getWallet(scope: String): Result<WalletSnapshot> = call { apiService.getWallet(scope) }

    suspend fun getPayoutAccounts(scope: String): Result<List<PayoutAccount>> = call { PayoutAccountsLambda(this, scope).invoke() }

    suspend fun makeWithdrawApplication(request: CreateWithdrawalRequest): Result<WithdrawalRequest> = call { CreateWithdrawalLambda(this, request).invoke() }

    suspend fun getPoints(): Result<UserPoints> = call { apiService.getPoints() }

    /** Submits the real-name form; throws when the server refuses. */
    suspend fun submitIdentity(realName: String, idNumber: String, idCardFront: String, idCardBack: String): Identity =
        call { CreateIdentityLambda(this, SubmitIdentityRequest(realName, idNumber, idCardFront, idCardBack)).invoke() }.getOrThrow()

    /** The real-name status (blank status when nothing was submitted), or null when it cannot be loaded. */
    suspend fun getIdentityStatus(): Identity? = call { apiService.getIdentity() ?: Identity() }.getOrNull()

    /** Uploads a form part through an upload URL from the server and returns where it is served. */
    suspend fun uploadImage(part: MultipartBody.Part): Result<UploadUrlResponse> = call {
        val disposition = part.headers?.get("Content-Disposition").orEmpty()
        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            ?: Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "upload"
        val body = part.body
        val mimeType = body.contentType()?.toString() ?: "application/octet-stream"
        val target = apiService.getUploadUrl(UploadUrlRequest(fileName = fileName, mimeType = mimeType, fileSize = body.contentLength().coerceAtLeast(0L)))
        val uploadUrl = if (target.uploadUrl.startsWith("http")) target.uploadUrl else ApiConfig.baseUrl + target.uploadUrl.trimStart('/')
        execute(Request.Builder().url(uploadUrl).put(body).build())
        target
    }

    // Friends and group requests (these throw when the server refuses)

    suspend fun getFriendRequests(): List<FriendSummary> = call { apiService.getFriendRequests() }.getOrThrow()

    /** Accepts a friend request; a remark, when given, is saved for the new friend. */
    suspend fun handleFriendRequest(requestId: Long, action: String, remark: String?): FriendSummary = call {
        require(action == "accept") { "Unsupported friend request action: $action" }
        val friend = apiService.acceptFriendRequest(requestId)
        if (!remark.isNullOrBlank()) apiService.updateFriendRemark(friend.userId, UpdateRemarkRequest(remark))
        friend
    }.getOrThrow()

    suspend fun getGroupJoinRequests(): List<GroupJoinRequest> = call { pendingJoinRequests() }.getOrThrow()

    private suspend fun pendingJoinRequests(): List<GroupJoinRequest> = GroupJoinRequestsLambda(this).invoke()

    /** Answers a join request ({"action": "accept"|"reject"}); its room is looked up from the pending list. */
    suspend fun handleGroupJoinRequest(requestId: Long, action: String): Map<String, String> = call {
        val request = pendingJoinRequests().firstOrNull { it.id == requestId }
            ?: throw IllegalStateException("Join request $requestId is no longer pending")
        apiService.updateJoinRequest(request.roomId, requestId, mapOf("action" to action))
    }.getOrThrow()

    // Users seen on this device

    /** A user's card, from the cache or else by exact username from the user search. */
    suspend fun getUserCard(username: String): UserCard? {
        io { roomStore.getUser(username) }?.let { return it }
        val found = call { apiService.searchUsers(username) }.getOrNull()?.firstOrNull { it.userName == username } ?: return null
        io { roomStore.saveUser(found) }
        return found
    }

    /** The users known here as privileged. */
    suspend fun getPrivilegeTargets(): List<UserCard> = io { roomStore.privilegedUsers() }

    fun setPrivileged(username: String, privileged: Boolean) {
        val user = roomStore.getUser(username) ?: UserCard(userName = username)
        roomStore.saveUser(user.copy(privileged = privileged))
    }

    /** Merges a user's card into the cache; a remark replaces the description, privileged its flag. */
    fun cacheUser(user: UserInfo, remark: String?, privileged: Boolean?) {
        val current = roomStore.getUser(user.userName) ?: UserCard(userName = user.userName)
        roomStore.saveUser(
            current.copy(
                userId = user.userId.takeIf { it > 0L } ?: current.userId,
                publicId = user.publicId ?: current.publicId,
                avatar = user.avatar ?: current.avatar,
                displayName = user.displayName ?: current.displayName,
                userDesc = remark ?: current.userDesc,
                privileged = privileged ?: current.privileged,
            )
        )
    }

    /** Another user's balances; the username finds the id when none is given. */
    suspend fun getPeerBalance(userId: Long, username: String): UserBalances? {
        val id = userId.takeIf { it > 0L } ?: getUserCard(username)?.userId?.takeIf { it > 0L } ?: return null
        return call { apiService.getUserBalances(id) }.getOrThrow()
    }

    // Retry

    /** Runs the action up to three times, waiting 1 s and then 2 s after a failure. */
    suspend fun <T> runWithRetry(action: (suspend ChatService.() -> Result<T>)?): Result<T> {
        if (action == null) return Result.failure(IllegalArgumentException("No action to run"))
        var result = action(this)
        var attempt = 1
        while (result.isFailure && attempt < RETRY_ATTEMPTS) {
            delay(RETRY_DELAY_MS shl (attempt - 1))
            attempt += 1
            result = action(this)
        }
        return result
    }

    /** Any ChatApi call with the error handling above: a failure carries the server's message. */
    suspend fun <T> request(block: suspend ChatApi.() -> T): Result<T> = call { apiService.block() }

    // Points mall, payout accounts, payment password and red packet details (wallet screens)

    suspend fun getPointsProducts(): Result<List<app.model.PointsProduct>> = call { apiService.getPointsProducts() }

    suspend fun checkIn(): Result<app.model.UserPoints> = call { CheckInLambda(this).invoke() }

    suspend fun getPointsOrders(): Result<List<app.model.PointsOrder>> = call { PointsOrdersLambda(this).invoke() }

    suspend fun createPointsOrder(request: app.model.CreatePointsOrderRequest): Result<app.model.PointsOrder> =
        call { apiService.createPointsOrder(request) }

    suspend fun getPaymentPasswordStatus(): Result<app.model.PayPasswordResult> = call { apiService.getPaymentPassword() }

    suspend fun getRedPacketDetail(packetId: String): Result<RedPacketDetail> = call { apiService.getRedPacket(packetId) }

    /** Creates the payout account when id is 0, else updates the one with that id. */
    suspend fun savePayoutAccount(id: Long, request: app.model.CreatePayoutAccountRequest): Result<app.model.PayoutAccount> =
        call { if (id > 0L) apiService.updatePayoutAccount(id, request) else apiService.createPayoutAccount(request) }

    suspend fun deletePayoutAccount(id: Long): Result<Map<String, Boolean>> = call { apiService.deletePayoutAccount(id) }

    /** Clears a room's chat history on the server, then its cached messages and preview here. */
    suspend fun clearRoomHistory(roomId: String): Result<Unit> = call {
        apiService.deleteRoomHistory(encode(roomId))
        io {
            roomStore.clearRoom(roomId)
            roomStore.updateSummary(roomId) { it.copy(lastMessageBody = null, lastMessageSender = null, lastMessageSenderName = null, unreadCount = 0) }
        }
        EventBus.latestByRoom.remove(roomId)
        Unit
    }

    // Group info, members, invitations, friends (groups screens)

    suspend fun getFriends(): Result<List<FriendSummary>> = call { apiService.getFriends() }

    /** Invites users (by username) into a group and returns the updated profile. */
    suspend fun inviteMembers(roomId: String, usernames: List<String>): Result<RoomProfile> = call {
        apiService.inviteToRoom(encode(roomId), app.model.InviteRequest(usernames))
    }

    /** Sets who may join the group: "APPROVAL", "OPEN" or "FORBIDDEN". */
    suspend fun setInvitePolicy(roomId: String, invitePolicy: String): Result<Unit> = call {
        InvitePolicyUpdateLambda(this, roomId, invitePolicy).invoke()
        Unit
    }

    suspend fun setMemberAdmin(roomId: String, username: String, admin: Boolean): Result<Unit> = call {
        if (admin) apiService.addRoomAdmin(encode(roomId), encode(username)) else apiService.removeRoomAdmin(encode(roomId), encode(username))
    }

    suspend fun transferOwner(roomId: String, username: String): Result<Unit> = call {
        apiService.setRoomOwner(encode(roomId), encode(username))
    }

    suspend fun setAllMuted(roomId: String, muted: Boolean): Result<Unit> = call {
        apiService.setAllMuted(encode(roomId), mapOf("allMuted" to muted))
        Unit
    }

    suspend fun updateFriendRemark(userId: Long, remark: String): Result<Unit> = call {
        apiService.updateFriendRemark(userId, UpdateRemarkRequest(remark))
        Unit
    }

    /** Sends a friend request; source says where the user was found ("search", "qr", "card"...). */
    suspend fun addFriend(username: String, source: String): Result<FriendSummary> = call {
        apiService.addFriend(app.model.AddFriendRequest(username), source)
    }

    /** The id of the direct room with a user (username or user id), created on first use. */
    suspend fun openDirectRoom(target: String): Result<String> = createRoom("direct", target).map { it.roomId }

    // Chat room (chat screen)

    /** Sends a new message; the sent message is kept in the cache and returned. */
    suspend fun sendMessage(roomId: String, request: SendMessageRequest): Result<ChatMessage> = call {
        val sent = apiService.sendMessage(encode(roomId), request).message
        io { cacheMessage(roomId, sent) }
        sent
    }

    /** Uploads a local file through an upload URL and returns the URL it is served at. */
    suspend fun uploadFile(file: java.io.File, fileName: String, mimeType: String): Result<String> {
        val contentType = with(okhttp3.MediaType.Companion) { mimeType.toMediaTypeOrNull() }
        val body = with(okhttp3.RequestBody.Companion) { file.asRequestBody(contentType) }
        return uploadImage(MultipartBody.Part.createFormData("file", fileName, body)).map { it.url }
    }

    /** Marks the room read on the server (up to eventId, or everything when null) and here. */
    suspend fun markRoomRead(roomId: String, eventId: String?): Result<Unit> = call {
        apiService.markRoomRead(encode(roomId), MarkReadRequest(eventId))
        io { roomStore.markRoomRead(roomId) }
    }

    suspend fun pinMessage(roomId: String, eventId: String): Result<Unit> = call {
        apiService.pinMessage(encode(roomId), encode(eventId))
    }

    /** The signed-in user's favourite GIFs. */
    suspend fun getGifs(): Result<List<app.model.GifFavorite>> = call { apiService.getGifs() }

    suspend fun addGif(mediaUrl: String, fileName: String): Result<app.model.GifFavorite> = call {
        apiService.addGif(app.model.AddGifRequest(mediaUrl, fileName))
    }

    suspend fun deleteGif(id: String): Result<Unit> = call { DeleteGifLambda(this, id).invoke() }

    // Helpers

    private suspend fun <T> call(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(readable(e))
        }

    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /** Runs a raw request on the shared client; non-2xx throws HttpStatusException. */
    private suspend fun execute(request: Request) {
        val call = httpClient(context).newCall(request)
        suspendCancellableCoroutine<Any?> { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(ContinuationCallback(continuation, 0))
        }
    }

    companion object {
        private const val PAGE_SIZE = 50
        private const val RETRY_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 1000L

        private val syncEvents = MutableSharedFlow<SyncEvent>(extraBufferCapacity = 16)
        private val syncLock = Mutex()

        private var client: OkHttpClient? = null
        private var apiBase: String? = null
        private var api: ChatApi? = null

        /** The server address every request uses. */
        fun getApiDomain(): String = ApiConfig.baseUrl

        fun setDefaultApiDomain(domain: String) {
            ApiConfig.baseUrl = if (domain.endsWith("/")) domain else "$domain/"
        }

        private var clientOwner: Context? = null

        /** One client per application: its token comes from that application's saved login. */
        @Synchronized
        private fun httpClient(context: Context): OkHttpClient {
            val owner = context.applicationContext ?: context
            client?.let { if (clientOwner === owner) return it }
            api = null
            return HttpClientFactory.create(AuthTokenManager(owner), false).also { client = it; clientOwner = owner }
        }

        /** The API proxy, rebuilt when the server address has changed. */
        @Synchronized
        private fun api(context: Context): ChatApi {
            val base = ApiConfig.baseUrl
            api?.let { if (apiBase == base && clientOwner === (context.applicationContext ?: context)) return it }
            return Retrofit.Builder()
                .baseUrl(base)
                .client(httpClient(context))
                .addConverterFactory(GsonConverterFactory.create(JsonCodec.gson))
                .build()
                .create(ChatApi::class.java)
                .also { api = it; apiBase = base }
        }

        /** Path segments marked encoded in ChatApi get the id percent-encoded here. */
        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        /** A failed call as an exception whose message is the server's error text. */
        private fun readable(error: Throwable): Throwable = when (error) {
            is HttpException -> Exception(serverMessage(error.code(), runCatching { error.response()?.errorBody()?.string() }.getOrNull()), error)
            else -> error
        }

        private fun serverMessage(code: Int, body: String?): String {
            val error = runCatching { JsonCodec.gson.fromJson(body, ApiErrorEnvelope::class.java)?.error }.getOrNull()
            return error?.message?.takeIf { it.isNotBlank() } ?: error?.error?.takeIf { it.isNotBlank() } ?: "HTTP $code"
        }
    }
}
