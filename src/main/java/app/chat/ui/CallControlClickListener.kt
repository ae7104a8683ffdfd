/*
 * Turns one integer action code, fixed for each listener, into a call-screen control: speaker,
 * video swap, camera switch, forcing which video is main, permission request, reject, hangup, or
 * mute for any other code. Most branches flip flags held on the incoming-call activity and then
 * ask it to redraw or swap its views. Hangup runs as a task in the activity's lifecycle scope.
 */
package app.chat.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.launch

class CallControlClickListener(
    private val activity: IncomingCallActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // Speaker taps are ignored once the call is released or while audio is not yet
                // configured.
                if (!activity.released && activity.audioConfigured) {
                    activity.setSpeakerphone(!activity.speakerOn)
                    activity.updateControls()
                }
            }
            1 -> {
                activity.videoSwapped = !activity.videoSwapped
                activity.swapVideoViews()
            }
            2 -> {
                activity.cameraCapturer?.switchCamera(CameraSwitchListener(activity))
            }
            3 -> {
                // Unlike code 1, codes 3 and 4 only move toward a fixed swap state, so repeated
                // taps and voice calls do nothing.
                if (activity.getCallType() == "video" && !activity.videoSwapped) {
                    activity.videoSwapped = true
                    activity.swapVideoViews()
                }
            }
            4 -> {
                if (activity.getCallType() == "video" && activity.videoSwapped) {
                    activity.videoSwapped = false
                    activity.swapVideoViews()
                }
            }
            5 -> {
                activity.requestPermissions()
            }
            6 -> {
                activity.reportError("rejected")
            }
            7 -> {
                if (!activity.released) {
                    val status = hangupStatus()
                    activity.lifecycleScope.launch {
                        IncomingCallTask(activity, status)()
                    }
                }
            }
            else -> {
                // A null audio track still flips the flag, so the controls show muted with no
                // change to any track.
                if (!activity.released) {
                    activity.muted = !activity.muted
                    activity.audioTrack?.setEnabled(!activity.muted)
                    activity.updateControls()
                }
            }
        }
    }

    /**
     * Checks run in this order. A running timer means "hangup" even on video. Otherwise an outgoing
     * call is "cancelled" and anything else "rejected".
     */
    private fun hangupStatus(): String {
        return when {
            activity.callTimer > 0 -> "hangup"
            activity.isOutgoing() -> "cancelled"
            else -> "rejected"
        }
    }
}
