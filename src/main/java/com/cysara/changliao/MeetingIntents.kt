package com.cysara.changliao

import android.content.Context
import android.content.Intent

/** MeetingService's name for [MeetingActivity.createIntent]. */
object MeetingIntents {
    @JvmStatic
    fun create(context: Context, roomId: String, meetingId: String?, creationEntry: Boolean): Intent =
        MeetingActivity.createIntent(context, roomId, meetingId, creationEntry)
}
