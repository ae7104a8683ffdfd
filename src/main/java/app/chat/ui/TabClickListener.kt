package app.chat.ui

/**
 * The password show/hide toggle of the register form: ClickActionHandler kind 3
 * (input, shared shown flag, label, 3).
 */
typealias TabClickListener = ClickActionHandler
