package app.model

/**
 * A pending friend request is delivered as a FriendSummary (api/friends/requests).
 */
typealias FriendRequest = FriendSummary
