package app.util

import app.model.ChatMessage
import app.model.ConversationItem

/**
 * Sort orders shared by the lists; [kind] selects the key.
 * Kind 5: chat messages by their server sequence, oldest first (the timestamp breaks ties).
 * Kind 19: conversation rows by the time of their last message, newest first.
 */
class RangeComparator(val kind: Int) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        5 -> {
            val left = a as ChatMessage
            val right = b as ChatMessage
            compareValuesBy(left, right, { it.seq }, { it.timestamp ?: 0L })
        }
        else -> {
            val left = a as ConversationItem
            val right = b as ConversationItem
            right.lastMessageTs.compareTo(left.lastMessageTs)
        }
    }
}
