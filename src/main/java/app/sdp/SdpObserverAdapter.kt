package app.sdp

import com.cysara.changliao.IncomingCallActivity
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Observer of createOffer / createAnswer (kind 1; the kind is kept to tell the uses apart). The
 * engine calls it on its signalling thread, so the created description is handed to [action] on
 * the UI thread; a failure ends the call with "sdp_create_failed".
 */
class SdpObserverAdapter(
    val kind: Int,
    private val action: (SessionDescription) -> Unit,
    private val activity: IncomingCallActivity,
) : SdpObserver {

    override fun onCreateSuccess(sdp: SessionDescription) {
        activity.runOnUiThread { if (!activity.released) action(sdp) }
    }

    override fun onSetSuccess() = Unit

    override fun onCreateFailure(error: String?) = activity.reportError("sdp_create_failed")

    override fun onSetFailure(error: String?) = activity.reportError("sdp_set_failed")
}
