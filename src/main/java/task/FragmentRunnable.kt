package task

import app.chat.ui2.ContactFragment
import app.chat.ui2.ConversationListFragment
import app.chat.ui2.MeFragment

/**
 * Refreshes one fragment's list on the UI thread after a stream event: 7 the contacts, 8 the
 * friend requests, 9 the conversation list. A fragment no longer attached is left alone.
 */
class FragmentRunnable(
    @JvmField val kind: Int,
    @JvmField val fragment: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            7 -> (fragment as ContactFragment).let { if (it.isAdded) it.refresh() }
            8 -> (fragment as MeFragment).let { if (it.isAdded) it.refresh() }
            else -> (fragment as ConversationListFragment).let { if (it.isAdded) it.refresh() }
        }
    }
}
