package app.chat.ui

/** The meeting in progress, if any, as the main "+" menu sees it ([MeetingWindow.instance]). */
object MeetingSession {
    val activeMeeting: MeetingWindow? get() = MeetingWindow.instance
}
