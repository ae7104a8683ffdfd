/*
 * Animates one message row in the chat RecyclerView, with step choosing the action. Steps 0, 1 and
 * 4 dim the row and queue a restoring step (3, 5 or 6) as the animation's end action. Step 2
 * scrolls to the row and posts step 4 after a delay. Any other step calls highlightMessage. Every
 * step looks up the view holder again, so a row that is not laid out makes that step do nothing.
 */
package app.chat.ui

import com.cysara.changliao.ChatActivity

// Each fade step chains the step that restores the row's full opacity.
class MessageAnimatorTask(
    private val activity: ChatActivity,
    private val position: Int,
    private val step: Int,
) : Runnable {
    override fun run() {
        when (step) {
            0 -> {
                // If the holder is null, no animation starts and no restoring step is queued, so
                // the row keeps its current alpha.
                activity.messageRecyclerView.findViewHolderForAdapterPosition(position)
                    ?.itemView?.animate()?.alpha(0.45f)?.setDuration(180L)
                    ?.withEndAction(MessageAnimatorTask(activity, position, 3))?.start()
            }
            1 -> {
                activity.messageRecyclerView.findViewHolderForAdapterPosition(position)
                    ?.itemView?.animate()?.alpha(0.42f)?.setDuration(160L)
                    ?.withEndAction(MessageAnimatorTask(activity, position, 5))?.start()
            }
            2 -> {
                val recycler = activity.messageRecyclerView
                // Step 4 waits 280 ms after the scroll before starting its fade.
                recycler.scrollToPosition(position)
                // scrollToPosition only requests a layout, so the row's view holder may not exist
                // until after that pass; the delay gives step 4 a chance to find it.
                recycler.postDelayed(MessageAnimatorTask(activity, position, 4), 280L)
            }
            3 -> {
                activity.messageRecyclerView.findViewHolderForAdapterPosition(position)
                    ?.itemView?.animate()?.alpha(1f)?.setDuration(650L)?.start()
            }
            4 -> {
                activity.messageRecyclerView.findViewHolderForAdapterPosition(position)
                    ?.itemView?.animate()?.alpha(0.45f)?.setDuration(180L)
                    ?.withEndAction(MessageAnimatorTask(activity, position, 6))?.start()
            }
            5 -> {
                activity.messageRecyclerView.findViewHolderForAdapterPosition(position)
                    ?.itemView?.animate()?.alpha(1f)?.setDuration(620L)?.start()
            }
            6 -> {
                activity.messageRecyclerView.findViewHolderForAdapterPosition(position)
                    ?.itemView?.animate()?.alpha(1f)?.setDuration(650L)?.start()
            }
            else -> {
                // Any step outside 0 to 6 leaves the animation here and hands off to the
                // activity's highlight logic.
                activity.highlightMessage(position)
            }
        }
    }
}
