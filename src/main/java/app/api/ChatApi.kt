/*
 * Declares the chat backend's HTTP endpoints as Retrofit suspend functions. Each call runs when
 * awaited inside a coroutine and returns the JSON-decoded model. Paths have no leading slash, so
 * they resolve against the base URL the Retrofit instance is built with. The endpoints cover app
 * metadata, authentication, friends, identity, wallet and points, rooms with their messages and
 * members, groups, calls, meetings, GIF favorites and media upload. The interface holds no state.
 */
package app.api

import app.model.AddFriendRequest
import app.model.AddGifRequest
import app.model.AppHomeTab
import app.model.CallAnswerRequest
import app.model.CallCandidateRequest
import app.model.CallCreateRequest
import app.model.CallCreateResponse
import app.model.CallEndRequest
import app.model.CallSignalsResponse
import app.model.CreateDmRequest
import app.model.CreateDmResponse
import app.model.CreateGroupRequest
import app.model.CreatePayoutAccountRequest
import app.model.CreatePointsOrderRequest
import app.model.CreateRedPacketRequest
import app.model.CreateRedPacketResponse
import app.model.FriendSummary
import app.model.GifFavorite
import app.model.GroupJoinRequest
import app.model.Identity
import app.model.IceServersResponse
import app.model.InviteRequest
import app.model.LinkItem
import app.model.LoginRequest
import app.model.LoginResponse
import app.model.MarkReadRequest
import app.model.GroupSearchResult
import app.model.PointsProduct
import app.model.PayPasswordResult
import app.model.PayoutAccount
import app.model.PointsOrder
import app.model.RecallRequest
import app.model.RedPacketDetail
import app.model.RegisterRequest
import app.model.RoomMembersLookupRequest
import app.model.RoomMembersPage
import app.model.RoomMediaPage
import app.model.RoomMessagesPage
import app.model.RoomPreferencesRequest
import app.model.RoomProfile
import app.model.RoomSummary
import app.model.SendMessageRequest
import app.model.SendMessageResponse
import app.model.SetPaymentPasswordRequest
import app.model.SubmitIdentityRequest
import app.model.CreateWithdrawalRequest
import app.model.TimelineEvent
import app.model.UpdatesPage
import app.model.UpdateProfileRequest
import app.model.UpdateRemarkRequest
import app.model.UploadUrlRequest
import app.model.UploadUrlResponse
import app.model.UserBalances
import app.model.UserPoints
import app.model.UserProfile
import app.model.AccountProfile
import app.model.UserCard
import app.model.WalletSnapshot
import app.model.WithdrawalRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime from these annotations. A non-2xx status
 * reaches the caller as an exception thrown from the suspend call, not as a return value.
 */
interface ChatApi {
  /**
   * Sends the running platform and version as query parameters, and gets back whether an update
   * exists and whether it is forced.
   */
  @GET("api/app-version")
  suspend fun getAppVersion(
    @Query("platform") platform: String,
    @Query("version") version: String
  ): AppVersionResponse

  @GET("api/app-home-tab")
  suspend fun getAppHomeTab(): AppHomeTab

  @GET("api/discovery")
  suspend fun getDiscovery(): List<LinkItem>

  /**
   * Register and login both return LoginResponse, so callers can handle either result the same
   * way.
   */
  @POST("api/auth/register")
  suspend fun register(@Body request: RegisterRequest): LoginResponse

  @POST("api/auth/login")
  suspend fun login(@Body request: LoginRequest): LoginResponse

  @GET("api/auth/me")
  suspend fun getMe(): AccountProfile

  /**
   * Uses the same path as getMe but with PUT, and returns the profile as it stands after the
   * update.
   */
  @PUT("api/auth/me")
  suspend fun updateMe(@Body request: UpdateProfileRequest): AccountProfile

  @GET("api/users/search")
  suspend fun searchUsers(@Query("keyword") keyword: String): List<UserCard>

  /**
   * Looks up exactly one user by code, unlike the keyword search above, which returns a list.
   */
  @GET("api/users/by-code")
  suspend fun getUserByCode(@Query("code") code: String): UserProfile

  @GET("api/friends")
  suspend fun getFriends(): List<FriendSummary>

  /**
   * Returns an untyped string map rather than a model, so callers read its keys by name.
   */
  @GET("api/friends/version")
  suspend fun getFriendsVersion(): Map<String, String>

  @GET("api/friends/requests")
  suspend fun getFriendRequests(): List<FriendSummary>

  /**
   * The source value travels in the X-IM-Friend-Source header, not in the JSON body.
   */
  @POST("api/friends")
  suspend fun addFriend(
    @Body request: AddFriendRequest,
    @Header("X-IM-Friend-Source") source: String
  ): FriendSummary

  /**
   * Retrofit converts the Long requestId to its decimal string in the path.
   */
  @POST("api/friends/requests/{requestId}/accept")
  suspend fun acceptFriendRequest(@Path("requestId") requestId: Long): FriendSummary

  @PUT("api/friends/{userId}/remark")
  suspend fun updateFriendRemark(
    @Path("userId") userId: Long,
    @Body request: UpdateRemarkRequest
  ): Map<String, String>

  /**
   * The return type is nullable, so callers must handle a null identity.
   */
  @GET("api/identity")
  suspend fun getIdentity(): Identity?

  @POST("api/identity")
  suspend fun createIdentity(@Body request: SubmitIdentityRequest): Identity

  /**
   * The scope string is passed through unchanged; getPayoutAccounts takes the same parameter.
   */
  @GET("api/wallet")
  suspend fun getWallet(@Query("scope") scope: String): WalletSnapshot

  @GET("api/points")
  suspend fun getPoints(): UserPoints

  @GET("api/points/products")
  suspend fun getPointsProducts(): List<PointsProduct>

  @POST("api/points/checkin")
  suspend fun checkIn(): UserPoints

  @GET("api/points/orders")
  suspend fun getPointsOrders(): List<PointsOrder>

  @POST("api/points/orders")
  suspend fun createPointsOrder(@Body request: CreatePointsOrderRequest): PointsOrder

  /**
   * Fetches balances for any user id, not only the signed-in account.
   */
  @GET("api/users/{userId}/balances")
  suspend fun getUserBalances(@Path("userId") userId: Long): UserBalances

  @GET("api/wallet/payment-password")
  suspend fun getPaymentPassword(): PayPasswordResult

  /**
   * Uses the same path as the GET above; both return PayPasswordResult.
   */
  @PUT("api/wallet/payment-password")
  suspend fun updatePaymentPassword(@Body request: SetPaymentPasswordRequest): PayPasswordResult

  @GET("api/wallet/payout-accounts")
  suspend fun getPayoutAccounts(@Query("scope") scope: String): List<PayoutAccount>

  @POST("api/wallet/payout-accounts")
  suspend fun createPayoutAccount(@Body request: CreatePayoutAccountRequest): PayoutAccount

  /**
   * Reuses the creation request type as the update body.
   */
  @PUT("api/wallet/payout-accounts/{id}")
  suspend fun updatePayoutAccount(
    @Path("id") id: Long,
    @Body request: CreatePayoutAccountRequest
  ): PayoutAccount

  /**
   * The deletion result comes back as a string-to-boolean map, not a model.
   */
  @DELETE("api/wallet/payout-accounts/{id}")
  suspend fun deletePayoutAccount(@Path("id") id: Long): Map<String, Boolean>

  @POST("api/wallet/withdrawals")
  suspend fun createWithdrawal(@Body request: CreateWithdrawalRequest): WithdrawalRequest

  @POST("api/rooms/dm")
  suspend fun createDirectRoom(@Body request: CreateDmRequest): CreateDmResponse

  @GET("api/rooms")
  suspend fun getRooms(): List<RoomSummary>

  /**
   * Both pts and limit are required and always sent, unlike the nullable parameters of
   * getRoomMessages.
   */
  @GET("api/updates")
  suspend fun getUpdates(
    @Query("pts") pts: Long,
    @Query("limit") limit: Int
  ): UpdatesPage

  /**
   * Returns a raw Gson JsonObject, so callers pick fields out by name.
   */
  @GET("api/search")
  suspend fun search(@Query("q") query: String): com.google.gson.JsonObject

  /**
   * encoded = true inserts roomId as given, without percent-encoding, so any reserved characters
   * must already be encoded. With no return type, the response body is discarded.
   */
  @DELETE("api/rooms/{roomId}/history")
  suspend fun deleteRoomHistory(@Path("roomId", encoded = true) roomId: String)

  /**
   * Retrofit leaves a nullable query parameter out of the URL when it is null. This lets one
   * method send any subset of before, anchor, beforeCount and afterCount, while from and limit are
   * always sent.
   */
  @GET("api/rooms/{roomId}/messages")
  suspend fun getRoomMessages(
    @Path("roomId", encoded = true) roomId: String,
    @Query("from") from: String,
    @Query("limit") limit: Int,
    @Query("before") before: Long?,
    @Query("anchor") anchor: String?,
    @Query("beforeCount") beforeCount: Int?,
    @Query("afterCount") afterCount: Int?
  ): RoomMessagesPage

  /**
   * Both roomId and the request body are required; the response carries the send result as a
   * SendMessageResponse.
   */
  @POST("api/rooms/{roomId}/messages")
  suspend fun sendMessage(
    @Path("roomId", encoded = true) roomId: String,
    @Body request: SendMessageRequest
  ): SendMessageResponse

  /**
   * Media pages filter by the type string and step back with the optional before value, which is
   * left out when null.
   */
  @GET("api/rooms/{roomId}/media")
  suspend fun getRoomMedia(
    @Path("roomId", encoded = true) roomId: String,
    @Query("type") type: String,
    @Query("limit") limit: Int,
    @Query("before") before: Long?
  ): RoomMediaPage

  /**
   * Fire-and-forget from the caller's view: it only throws on failure, and there is nothing to
   * read on success.
   */
  @POST("api/rooms/{roomId}/read")
  suspend fun markRoomRead(
    @Path("roomId", encoded = true) roomId: String,
    @Body request: MarkReadRequest
  )

  @POST("api/rooms/{roomId}/red-packets")
  suspend fun sendRedPacket(
    @Path("roomId", encoded = true) roomId: String,
    @Body request: CreateRedPacketRequest
  ): CreateRedPacketResponse

  /**
   * packetId is not marked encoded, so Retrofit percent-encodes it.
   */
  @GET("api/red-packets/{packetId}")
  suspend fun getRedPacket(@Path("packetId") packetId: String): RedPacketDetail

  /**
   * Claiming returns the full packet detail, so the caller can refresh its view from one response.
   */
  @POST("api/red-packets/{packetId}/claim")
  suspend fun claimRedPacket(@Path("packetId") packetId: String): RedPacketDetail

  @GET("api/rooms/{roomId}/pins")
  suspend fun getRoomPins(@Path("roomId", encoded = true) roomId: String): List<TimelineEvent>

  /**
   * Pin and unpin share one path and differ only by POST or DELETE.
   */
  @POST("api/rooms/{roomId}/messages/{eventId}/pin")
  suspend fun pinMessage(
    @Path("roomId", encoded = true) roomId: String,
    @Path("eventId", encoded = true) eventId: String
  )

  @DELETE("api/rooms/{roomId}/messages/{eventId}/pin")
  suspend fun unpinMessage(
    @Path("roomId", encoded = true) roomId: String,
    @Path("eventId", encoded = true) eventId: String
  )

  @HTTP(method = "DELETE", path = "api/rooms/{roomId}/messages/{eventId}", hasBody = true)
  suspend fun deleteMessage(
    @Path("roomId", encoded = true) roomId: String,
    @Path("eventId", encoded = true) eventId: String,
    @Body request: RecallRequest
  )

  @POST("api/rooms/{roomId}/messages/{eventId}/recall")
  suspend fun recallMessage(
    @Path("roomId", encoded = true) roomId: String,
    @Path("eventId", encoded = true) eventId: String
  )

  /**
   * The no-cache header makes any HTTP cache revalidate with the server instead of serving a
   * stored copy. The Boolean query value is sent as true or false.
   */
  @GET("api/rooms/{roomId}/profile")
  @Headers("Cache-Control: no-cache")
  suspend fun getRoomProfile(
    @Path("roomId", encoded = true) roomId: String,
    @Query("includeMediaSummary") includeMediaSummary: Boolean
  ): RoomProfile

  @PUT("api/rooms/{roomId}/preferences")
  suspend fun updateRoomPreferences(
    @Path("roomId", encoded = true) roomId: String,
    @Body request: RoomPreferencesRequest
  )

  /**
   * Add and remove admin share one path and differ by PUT or DELETE; the username is inserted
   * without percent-encoding.
   */
  @PUT("api/rooms/{roomId}/admins/{username}")
  suspend fun addRoomAdmin(
    @Path("roomId", encoded = true) roomId: String,
    @Path("username", encoded = true) username: String
  )

  @DELETE("api/rooms/{roomId}/admins/{username}")
  suspend fun removeRoomAdmin(
    @Path("roomId", encoded = true) roomId: String,
    @Path("username", encoded = true) username: String
  )

  /**
   * The flag travels as a one-level JSON map, and the server's reply is read back as a map too.
   */
  @PUT("api/rooms/{roomId}/all-muted")
  suspend fun setAllMuted(
    @Path("roomId", encoded = true) roomId: String,
    @Body body: Map<String, Boolean>
  ): Map<String, Boolean>

  /**
   * Unlike most room paths here, roomId is not marked encoded, so Retrofit percent-encodes it; the
   * same holds for the member and join-request methods below.
   */
  @PUT("api/rooms/{roomId}/invite-policy")
  suspend fun setInvitePolicy(
    @Path("roomId") roomId: String,
    @Body body: Map<String, String>
  ): Map<String, String>

  /**
   * The decision is sent as a string map, and the Long requestId becomes a path segment.
   */
  @PUT("api/rooms/{roomId}/join-requests/{requestId}")
  suspend fun updateJoinRequest(
    @Path("roomId") roomId: String,
    @Path("requestId") requestId: Long,
    @Body body: Map<String, String>
  ): Map<String, String>

  @POST("api/rooms/{roomId}/invite")
  suspend fun inviteToRoom(
    @Path("roomId", encoded = true) roomId: String,
    @Body request: InviteRequest
  ): RoomProfile

  @DELETE("api/rooms/{roomId}/members/{username}")
  suspend fun removeRoomMember(
    @Path("roomId") roomId: String,
    @Path("username") username: String
  )

  /**
   * The mute setting is a string-to-int map, not a typed request.
   */
  @PUT("api/rooms/{roomId}/members/{username}/mute")
  suspend fun setMemberMuted(
    @Path("roomId") roomId: String,
    @Path("username") username: String,
    @Body body: Map<String, Int>
  )

  /**
   * The reply maps string keys to lists of strings instead of returning member models.
   */
  @POST("api/rooms/{roomId}/members/lookup")
  suspend fun lookupRoomMembers(
    @Path("roomId") roomId: String,
    @Body request: RoomMembersLookupRequest
  ): Map<String, List<String>>

  /**
   * The no-cache header forces revalidation; offset, limit and q are always sent, so callers pass
   * an empty query string to list everyone.
   */
  @GET("api/rooms/{roomId}/members")
  @Headers("Cache-Control: no-cache")
  suspend fun getRoomMembers(
    @Path("roomId", encoded = true) roomId: String,
    @Query("offset") offset: Int,
    @Query("limit") limit: Int,
    @Query("q") query: String
  ): RoomMembersPage

  /**
   * Group creation returns the same response type as createDirectRoom.
   */
  @POST("api/rooms/group")
  suspend fun createGroup(@Body request: CreateGroupRequest): CreateDmResponse

  @GET("api/groups/search")
  suspend fun searchGroups(@Query("keyword") keyword: String): List<GroupSearchResult>

  @GET("api/groups/join-requests")
  suspend fun getGroupJoinRequests(): List<GroupJoinRequest>

  /**
   * Room-scoped counterpart of getGroupJoinRequests, which takes no room.
   */
  @GET("api/rooms/{roomId}/join-requests")
  suspend fun getJoinRequests(@Path("roomId") roomId: String): List<GroupJoinRequest>

  @PUT("api/rooms/{roomId}/owner/{username}")
  suspend fun setRoomOwner(
    @Path("roomId", encoded = true) roomId: String,
    @Path("username", encoded = true) username: String
  )

  @POST("api/rooms/{roomId}/join-requests")
  suspend fun requestJoinRoom(
    @Path("roomId") roomId: String,
    @Body body: Map<String, String>
  ): Map<String, String>

  /**
   * The capabilities reply is decoded as IceServersResponse.
   */
  @GET("api/system/capabilities")
  suspend fun getSystemCapabilities(): IceServersResponse

  @POST("api/calls")
  suspend fun createCall(@Body request: CallCreateRequest): CallCreateResponse

  /**
   * Each poll sends the Long after value as a query parameter.
   */
  @GET("api/calls/{callId}/signals")
  suspend fun getCallSignals(
    @Path("callId") callId: String,
    @Query("after") after: Long
  ): CallSignalsResponse

  @POST("api/calls/{callId}/answer")
  suspend fun answerCall(
    @Path("callId") callId: String,
    @Body request: CallAnswerRequest
  ): Map<String, String>

  @POST("api/calls/{callId}/candidates")
  suspend fun sendCallCandidates(
    @Path("callId") callId: String,
    @Body request: CallCandidateRequest
  ): Map<String, String>

  @POST("api/calls/{callId}/end")
  suspend fun endCall(
    @Path("callId") callId: String,
    @Body request: CallEndRequest
  ): Map<String, String>

  /**
   * Meeting endpoints work with raw JsonObject in both directions, so their field names are not
   * checked at compile time.
   */
  @GET("api/meetings")
  suspend fun getMeetings(): com.google.gson.JsonObject

  @POST("api/meetings")
  suspend fun createMeeting(): com.google.gson.JsonObject

  @POST("api/rooms/{roomId}/meeting")
  suspend fun sendMeetingAction(
    @Path("roomId") roomId: String,
    @Body action: com.google.gson.JsonObject
  ): com.google.gson.JsonObject

  @GET("api/gifs")
  suspend fun getGifs(): List<GifFavorite>

  @POST("api/gifs")
  suspend fun addGif(@Body request: AddGifRequest): GifFavorite

  /**
   * The GIF id is a String path segment and is percent-encoded.
   */
  @DELETE("api/gifs/{id}")
  suspend fun deleteGif(@Path("id") id: String)

  /**
   * Asks the server for an upload target described by UploadUrlResponse.
   */
  @POST("api/media/upload-url")
  suspend fun getUploadUrl(@Body request: UploadUrlRequest): UploadUrlResponse
}
