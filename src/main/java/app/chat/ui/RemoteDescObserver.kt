package app.chat.ui

import com.cysara.changliao.IncomingCallActivity
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Observer of setRemoteDescription (kind 0) and setLocalDescription (kind 1). The engine calls it
 * on its signalling thread, so [action] runs on the UI thread once the description is applied; a
 * failure ends the call with "sdp_set_failed".
 */
class RemoteDescObserver(
    val kind: Int,
    private val action: Runnable,
    private val activity: IncomingCallActivity,
) : SdpObserver {

    override fun onCreateSuccess(sdp: SessionDescription) = Unit

    override fun onSetSuccess() {
        activity.runOnUiThread { if (!activity.released) action.run() }
    }

    override fun onCreateFailure(error: String?) = activity.reportError("sdp_create_failed")

    override fun onSetFailure(error: String?) = activity.reportError("sdp_set_failed")
}
