package app.chat.ui

/**
 * Marker for the states a tracked download reports (StartedEvent carries the download id).
 */
interface DownloadEvent
