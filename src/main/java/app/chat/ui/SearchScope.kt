package app.chat.ui

/**
 * The groups of a global search answer (GET api/search?q=…), in display order; [key] is the JSON
 * array holding them. Friends and group members open a person, messages open their room.
 */
enum class SearchScope(val key: String, val label: String) {
    FRIENDS("friends", "好友"),
    MEMBERS("members", "群成员"),
    MESSAGES("messages", "聊天记录"),
}
