package com.cysara.changliao

/** What the user card knows of another user; merged into the local user cache and contacts. */
data class UserInfo(
    val userId: Long,
    val userName: String,
    val publicId: String?,
    val avatar: String?,
    val displayName: String?,
)
