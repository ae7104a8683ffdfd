package app.chat.ui

import com.cysara.changliao.IncomingCallActivity
import org.webrtc.SessionDescription

/**
 * Receives a created description on the UI thread and applies it as the local description:
 * kind 0 is the caller's offer (then [CallEventAction] 0 creates the call on the server), kind 1
 * the callee's answer (then [CallEventAction] 1 sends it).
 */
class SdpResultAction(private val activity: IncomingCallActivity, private val kind: Int) : (SessionDescription) -> Unit {

    override fun invoke(sdp: SessionDescription) {
        val peer = activity.peerConnection ?: return
        val next = if (kind == 0) 0 else 1
        peer.setLocalDescription(RemoteDescObserver(1, CallEventAction(activity, next), activity), sdp)
    }
}
