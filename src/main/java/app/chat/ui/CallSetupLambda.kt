/*
 * Builds and starts a WebRTC call for the activity, storing every object it creates in the
 * activity's fields (peer connection, audio source and track, camera capturer, video source,
 * texture helper). The ICE server fetch runs on the IO dispatcher while the engine is prepared,
 * and is awaited only after preparation succeeds. The peer connection must exist before any track
 * is added, and all tracks are added before the offer is created or the remote offer is applied,
 * so the local media is part of the negotiated session.
 */
package app.chat.ui

import android.view.View
import app.model.IceServerConfig
import app.rtc.WebRtcEngine
import app.sdp.SdpObserverAdapter
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.R
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Sets up the call: fetches ICE servers, creates the peer connection with local audio
 * (and camera video for video calls), then sends an offer or answers the received one.
 */
class CallSetupLambda(val activity: IncomingCallActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        /* launch ICE servers fetch in parallel */
        val iceFetch = scope.async(Dispatchers.IO, block = IceServerFetchLambda(activity, null))

        val engine = WebRtcEngine
        val prepared = runCatching { engine.prepare(activity) }
        if (prepared.exceptionOrNull() != null) {
            activity.reportError("connect_failed"); return
        }
        // Only the Iterable type is checked at runtime; the element type is not, so a list of some
        // other type would fail later inside the loop.
        @Suppress("UNCHECKED_CAST")
        val iceList = iceFetch.await() as Iterable<IceServerConfig>

        val appIceServers = ArrayList<PeerConnection.IceServer>()
        // This starts as the same list as appIceServers and is replaced only when no usable server
        // was built.
        var iceServers: List<PeerConnection.IceServer> = appIceServers
        for (config in iceList) {
            // Entries with no URLs are dropped, and username and password are set only when
            // non-blank. For example, a config with one URL and a blank username becomes a server
            // without credentials.
            val server = if (config.urls.isEmpty()) {
                null
            } else {
                val builder = PeerConnection.IceServer.builder(config.urls)
                if (!config.username.isNullOrBlank()) {
                    builder.setUsername(config.username)
                }
                if (!config.credential.isNullOrBlank()) {
                    builder.setPassword(config.credential)
                }
                builder.createIceServer()
            }
            if (server != null) {
                appIceServers.add(server)
            }
        }
        // This falls back to a single public STUN server, so the connection always has at least
        // one ICE server.
        if (appIceServers.isEmpty()) {
            iceServers = listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        }
        // Stops before creating a peer connection if the activity was released while the ICE fetch
        // and engine preparation were pending.
        if (activity.released) return

        val configuration = PeerConnection.RTCConfiguration(iceServers)
        // Unified Plan is the semantics that addTrack with stream ids relies on, and continual
        // gathering keeps collecting candidates after the first set.
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        // PeerObserver forwards connection events to the activity, and a null result is handled
        // just below.
        activity.peerConnection = engine.factory().createPeerConnection(configuration, PeerObserver(activity))
        if (activity.peerConnection == null) {
            activity.reportError("connect_failed"); return
        }

        val factory = engine.factory()
        val audioConstraints = MediaConstraints()
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"))
        activity.audioSource = factory.createAudioSource(audioConstraints)
        val audioTrack = engine.factory().createAudioTrack("audio", activity.audioSource)
        activity.audioTrack = audioTrack
        // The track starts in whatever mute state the activity already holds.
        audioTrack?.setEnabled(!activity.muted)
        // The audio track uses the same stream id, "stream", as the video track, so the remote
        // side groups both into one stream.
        activity.peerConnection!!.addTrack(activity.audioTrack, listOf("stream"))

        if (activity.getCallType() == "video") {
            val local = activity.findViewById<SurfaceViewRenderer>(R.id.localVideo)
            val remote = activity.findViewById<SurfaceViewRenderer>(R.id.remoteVideo)
            // Both renderers share the engine's EGL context with the texture helper created below.
            local.init(engine.eglBase().eglBaseContext, null)
            remote.init(engine.eglBase().eglBaseContext, null)
            local.setMirror(true)
            activity.findViewById<View>(R.id.floatwin_calling).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.double_window).visibility = View.VISIBLE
            activity.swapVideoViews()

            // Prefer a front-facing camera, otherwise take the first one that opens
            val enumerator = Camera2Enumerator(activity)
            var capturer: CameraVideoCapturer? = null
            for (name in enumerator.deviceNames) {
                if (enumerator.isFrontFacing(name)) {
                    capturer = enumerator.createCapturer(name, null)
                    if (capturer != null) break
                }
            }
            // The second pass accepts any camera, back-facing included.
            if (capturer == null) {
                for (name in enumerator.deviceNames) {
                    capturer = enumerator.createCapturer(name, null)
                    if (capturer != null) break
                }
            }
            activity.cameraCapturer = capturer
            // With no camera, an error is reported, but setup goes on, and the call is negotiated
            // with audio only.
            if (capturer == null) {
                activity.reportError("permission_denied")
            } else {
                activity.videoSource = engine.factory().createVideoSource(false)
                val videoCapturer = activity.cameraCapturer!!
                val textureHelper = SurfaceTextureHelper.create("call-camera", engine.eglBase().eglBaseContext)
                activity.textureHelper = textureHelper
                // initialize must run before startCapture, since it connects the capturer's frames
                // to the video source's observer.
                videoCapturer.initialize(textureHelper, activity, activity.videoSource!!.capturerObserver)
                // Requests 640×480 frames at 24 fps.
                activity.cameraCapturer!!.startCapture(640, 480, 24)
                val videoTrack = engine.factory().createVideoTrack("video", activity.videoSource!!)
                // The local renderer is attached as a sink, so the preview shows the same frames
                // that are sent.
                videoTrack.addSink(local)
                activity.peerConnection!!.addTrack(videoTrack, listOf("stream"))
            }
        }

        // An outgoing call creates an offer. An incoming call applies the offer SDP from the
        // intent's "offer" extra, and a missing extra becomes an empty string.
        if (activity.isOutgoing()) {
            activity.peerConnection!!.createOffer(
                SdpObserverAdapter(1, SdpResultAction(activity, 0), activity),
                MediaConstraints()
            )
        } else {
            activity.peerConnection!!.setRemoteDescription(
                RemoteDescObserver(0, CallEventAction(activity, 3), activity),
                SessionDescription(SessionDescription.Type.OFFER, activity.intent.getStringExtra("offer").orEmpty())
            )
        }
    }
}
