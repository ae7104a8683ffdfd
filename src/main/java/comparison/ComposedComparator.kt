package comparison

import app.model.ConversationItem

/**
 * A leading sort key placed before [next]; [kind] selects the key. Kind 2: pinned conversation
 * rows come first, then [next] orders rows within each group.
 */
class ComposedComparator(val kind: Int, val next: Comparator<Any?>) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        val first = when (kind) {
            2 -> (b as ConversationItem).pinned.compareTo((a as ConversationItem).pinned)
            else -> 0
        }
        return if (first != 0) first else next.compare(a, b)
    }
}
