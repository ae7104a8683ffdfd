package app.model

/**
 * What the local room store knows about a room; fields it does not hold stay null.
 */
data class RoomInfo(
    val summary: RoomSummary?,
    val myUserId: String?,
    val notificationSetting: String?,
    val muteState: Boolean?
)
