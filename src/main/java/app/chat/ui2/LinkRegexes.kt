package app.chat.ui2

/** Link patterns for message text. */
object LinkRegexes {
    /** A markdown link "[label](https://…)": group 1 is the label, group 2 the URL. */
    val markdown = Regex("\\[([^\\]\\n]+)]\\((https?://[^\\s)]+)\\)")

    /** A bare web address; it never ends on trailing punctuation. */
    val url = Regex("(?i)\\b(?:https?://|www\\.)[^\\s<>\"]*[^\\s<>\".,;:!?)\\]}'，。！？；：）》」]")
}
