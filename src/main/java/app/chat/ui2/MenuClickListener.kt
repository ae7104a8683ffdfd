package app.chat.ui2

/** The message action menu's listener under the name the row uses. */
typealias MenuClickListener = MessageMenuListener
