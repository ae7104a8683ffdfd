package app.chat.ui

/**
 * The frame grabber declared as VideoThumbnails (extractFrame: the frame near 0.1 s, fitted within
 * 480×480).
 */
typealias VideoFrameHelper = VideoThumbnails
