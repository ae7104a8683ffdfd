package task

import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.MainActivity

/**
 * Hands one stream event to a screen on the UI thread; kind picks the screen (26 call screen,
 * 27 main screen) and with it the order of the constructor arguments.
 */
class EventRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            26 -> {
                // (activity, type, data): call signalling for the call on screen.
                (first as IncomingCallActivity).onSignalingMessage(second as String, third as String)
            }
            else -> {
                // (type, activity, data): events the main screen reacts to.
                val activity = second as MainActivity
                if (!activity.isFinishing && !activity.isDestroyed) activity.onServerEvent(first as String, third as String)
            }
        }
    }
}
