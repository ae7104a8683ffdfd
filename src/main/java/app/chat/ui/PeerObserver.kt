package app.chat.ui

import androidx.lifecycle.lifecycleScope
import app.model.CallCandidateRequest
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The call's peer connection events. They arrive on the engine's signalling thread, so all work
 * on the screen is posted to the UI thread:
 * - local ICE candidates are sent to the peer (POST api/calls/{callId}/candidates), once the call
 *   has an id;
 * - a remote video track is shown in the remote renderer;
 * - CONNECTED starts the call ([CallEventAction] 4), FAILED ends it ("connect_failed").
 */
class PeerObserver(private val activity: IncomingCallActivity) : PeerConnection.Observer {

    override fun onIceCandidate(candidate: IceCandidate) {
        val request = CallCandidateRequest(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
        activity.lifecycleScope.launch {
            // The caller gathers candidates while the call is still being created.
            while (activity.callId.isBlank() && !activity.released) delay(100L)
            if (activity.released) return@launch
            activity.repository.sendCallCandidate(activity.callId, request)
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        when (newState) {
            PeerConnection.PeerConnectionState.CONNECTED -> activity.runOnUiThread(CallEventAction(activity, 4))
            PeerConnection.PeerConnectionState.FAILED -> activity.runOnUiThread(IncomingCallRunnable(activity, 0))
            else -> Unit
        }
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        val track = transceiver.receiver.track() as? VideoTrack ?: return
        activity.runOnUiThread {
            if (!activity.released && activity.getCallType() == "video") {
                track.addSink(activity.findViewById<SurfaceViewRenderer>(R.id.remoteVideo))
            }
        }
    }
}
