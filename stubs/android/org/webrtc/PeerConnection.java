// Stand-in for org.webrtc.PeerConnection (io.getstream:stream-webrtc-android): the real WebRTC
// engine is native Android code that cannot load on the JVM, so its Java API is replaced here.
// It keeps the offer/answer state machine and writes SDP text from its own tracks; it opens no
// network path: it gathers one loopback host candidate per connection, and no media flows. The
// connection counts as connected once both descriptions are applied and the remote side has given
// a candidate.
package org.webrtc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Each SDP step (createOffer, createAnswer, setLocalDescription, setRemoteDescription) is queued
 * on the signalingThread executor. It changes state while holding this object's monitor, then
 * calls its SdpObserver and the Observer after releasing it. Transceivers tie a local sender and a
 * remote receiver to a mid. addTrack reuses a transceiver of the same kind that has no sending
 * track. setRemoteDescription matches sections by mid, then by a transceiver of that kind with no
 * mid, and otherwise makes a new one. advanceIce runs again after each applied description and
 * each added candidate to step the ICE and connection states forward.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    /** Connection events; they arrive on the factory's signaling thread, not the UI thread. */
    public interface Observer {
        default void onSignalingChange(SignalingState newState) {
        }

        default void onIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onIceGatheringChange(IceGatheringState newState) {
        }

        default void onIceCandidate(IceCandidate candidate) {
        }

        default void onRenegotiationNeeded() {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Arrays.asList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m-line of a remote description, as far as this engine reads it. */
    private static final class RemoteSection {
        final String kind;
        String mid;
        String direction = "sendrecv";
        String streamId;
        String trackId;
        final List<String> candidates = new ArrayList<>();

        RemoteSection(String kind) {
            this.kind = kind;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static final String CLOSED_ERROR = "PeerConnection is closed.";

    private final Observer observer;
    private final Executor signalingThread;
    private final boolean gatherContinually;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private List<RemoteSection> remoteSections = new ArrayList<>();
    private final String sessionId;
    private final String iceUfrag;
    private final String icePwd;
    private final String fingerprint;
    private int sdpVersion = 1;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer, Executor signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
        this.gatherContinually = configuration.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_CONTINUALLY;
        SecureRandom random = new SecureRandom();
        sessionId = Long.toString(random.nextLong() & Long.MAX_VALUE);
        iceUfrag = token(random, 4);
        icePwd = token(random, 24);
        // The fingerprint is a SHA-256 hash of 64 random bytes, not of a DTLS certificate as in
        // WebRTC, so it only fills the a=fingerprint line and no handshake could check it.
        byte[] certificate = new byte[64];
        random.nextBytes(certificate);
        fingerprint = sha256Fingerprint(certificate);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) senders.add(transceiver.getSender());
        return senders;
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) receivers.add(transceiver.getReceiver());
        return receivers;
    }

    /** Sends the track in a media section of its kind (a free one from the remote offer, else a new one). */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null || streamIds == null) throw new NullPointerException("No MediaStreamTrack or stream ids specified.");
        RtpSender sender = null;
        synchronized (this) {
            if (closed) throw new IllegalStateException(CLOSED_ERROR);
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.kind.equals(track.kind()) && transceiver.getSender().track() == null) {
                    sender = transceiver.getSender();
                    break;
                }
            }
            if (sender == null) {
                RtpTransceiver transceiver = newTransceiver(track.kind(), null);
                sender = transceiver.getSender();
            }
            sender.attach(track, streamIds);
        }
        signalingThread.execute(observer::onRenegotiationNeeded);
        return sender;
    }

    /**
     * The constraints argument is ignored in this stub, unlike WebRTC, which reads options such as
     * OfferToReceiveAudio and OfferToReceiveVideo from it; here only the transceivers that already
     * exist appear in the offer.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            String sdp = null;
            synchronized (this) {
                if (!closed) {
                    List<String> directions = new ArrayList<>();
                    for (RtpTransceiver transceiver : transceivers) {
                        if (transceiver.getMid() == null) transceiver.setMid(freeMid());
                        directions.add(transceiver.getSender().track() != null ? "sendrecv" : "recvonly");
                    }
                    sdp = describe(true, new ArrayList<>(transceivers), directions);
                }
            }
            if (sdp == null) sdpObserver.onCreateFailure(CLOSED_ERROR);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    /** Answers the remote offer section by section, sending our track where the offer lets us. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            String sdp = null;
            String error = null;
            synchronized (this) {
                if (closed) {
                    error = CLOSED_ERROR;
                } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    error = "PeerConnection cannot create an answer in a state other than have-remote-offer.";
                } else {
                    List<RtpTransceiver> sections = new ArrayList<>();
                    List<String> directions = new ArrayList<>();
                    for (RemoteSection section : remoteSections) {
                        RtpTransceiver transceiver = transceiverOf(section.mid);
                        boolean send = transceiver.getSender().track() != null && section.receives();
                        boolean receive = section.sends();
                        sections.add(transceiver);
                        directions.add(send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive");
                    }
                    sdp = describe(false, sections, directions);
                }
            }
            if (error != null) sdpObserver.onCreateFailure(error);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            String error = null;
            SignalingState before;
            boolean startGathering = false;
            synchronized (this) {
                before = signalingState;
                if (closed) {
                    error = CLOSED_ERROR;
                } else if (sdp.type == SessionDescription.Type.OFFER
                        && (before == SignalingState.STABLE || before == SignalingState.HAVE_LOCAL_OFFER)) {
                    signalingState = SignalingState.HAVE_LOCAL_OFFER;
                } else if (sdp.type == SessionDescription.Type.ANSWER && before == SignalingState.HAVE_REMOTE_OFFER) {
                    signalingState = SignalingState.STABLE;
                } else {
                    error = "Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + before;
                }
                if (error == null) {
                    localDescription = sdp;
                    if (iceGatheringState == IceGatheringState.NEW) {
                        iceGatheringState = IceGatheringState.GATHERING;
                        startGathering = true;
                    }
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (before != signalingState) observer.onSignalingChange(signalingState);
            sdpObserver.onSetSuccess();
            if (startGathering) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                // One host candidate on the loopback interface, for the first (bundled) media section.
                List<RemoteSection> sections = parse(sdp.description);
                if (sections != null && !sections.isEmpty()) {
                    int port = 49152 + new SecureRandom().nextInt(16384);
                    observer.onIceCandidate(new IceCandidate(sections.get(0).mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
                }
                if (!gatherContinually) {
                    iceGatheringState = IceGatheringState.COMPLETE;
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
            }
            advanceIce();
        });
    }

    /**
     * Applies the remote offer or answer: matches its m-lines to media sections by mid, gives each
     * section the remote sends a remote track (reported by onAddTrack / onTrack) and keeps the
     * candidates written in it.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            String error = null;
            SignalingState before;
            List<RtpTransceiver> newTracks = new ArrayList<>();
            synchronized (this) {
                before = signalingState;
                String kind = sdp.type.canonicalForm();
                List<RemoteSection> sections = parse(sdp.description);
                if (closed) {
                    error = CLOSED_ERROR;
                } else if (sections == null) {
                    error = "Failed to set remote " + kind + " sdp: Expect line: v=";
                } else if (sdp.type == SessionDescription.Type.OFFER
                        && (before == SignalingState.STABLE || before == SignalingState.HAVE_REMOTE_OFFER)) {
                    signalingState = SignalingState.HAVE_REMOTE_OFFER;
                } else if (sdp.type == SessionDescription.Type.ANSWER && before == SignalingState.HAVE_LOCAL_OFFER) {
                    signalingState = SignalingState.STABLE;
                } else {
                    error = "Failed to set remote " + kind + " sdp: Called in wrong state: " + before;
                }
                if (error == null) {
                    remoteDescription = sdp;
                    remoteSections = sections;
                    for (int index = 0; index < sections.size(); index++) {
                        RemoteSection section = sections.get(index);
                        RtpTransceiver transceiver = transceiverOf(section.mid);
                        if (transceiver == null) transceiver = unmatchedTransceiver(section.kind);
                        if (transceiver == null) transceiver = newTransceiver(section.kind, section.mid);
                        transceiver.setMid(section.mid);
                        if (section.sends() && transceiver.getReceiver().track() == null) {
                            attachRemoteTrack(transceiver, section);
                            newTracks.add(transceiver);
                        }
                        for (String candidate : section.candidates) {
                            remoteCandidates.add(new IceCandidate(section.mid, index, candidate));
                        }
                    }
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (before != signalingState) observer.onSignalingChange(signalingState);
            for (RtpTransceiver transceiver : newTracks) {
                RtpReceiver receiver = transceiver.getReceiver();
                observer.onAddTrack(receiver, streamsOf(receiver.track()));
                observer.onTrack(transceiver);
            }
            sdpObserver.onSetSuccess();
            advanceIce();
        });
    }

    /** Keeps a remote candidate; refused (false) before a remote description or after close. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null) return false;
            remoteCandidates.add(candidate);
        }
        signalingThread.execute(this::advanceIce);
        return true;
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
        }
        signalingThread.execute(() -> {
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    /** Closes the connection and ends the remote tracks it received. */
    public void dispose() {
        close();
        for (RtpReceiver receiver : getReceivers()) {
            MediaStreamTrack track = receiver.track();
            if (track != null) track.dispose();
        }
    }

    // Checking starts once offer and answer are both applied; a remote candidate completes it.
    private void advanceIce() {
        boolean checking = false;
        boolean connected = false;
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE) return;
            if (iceConnectionState == IceConnectionState.NEW) {
                iceConnectionState = IceConnectionState.CHECKING;
                connectionState = PeerConnectionState.CONNECTING;
                checking = true;
            }
            if (iceConnectionState == IceConnectionState.CHECKING && !remoteCandidates.isEmpty()) {
                iceConnectionState = IceConnectionState.CONNECTED;
                connectionState = PeerConnectionState.CONNECTED;
                connected = true;
            }
        }
        if (checking) {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
        }
        if (connected) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }

    private RtpTransceiver newTransceiver(String kind, String mid) {
        RtpTransceiver transceiver = new RtpTransceiver(kind, mid,
                new RtpSender(UUID.randomUUID().toString()), new RtpReceiver(UUID.randomUUID().toString()));
        transceivers.add(transceiver);
        return transceiver;
    }

    private RtpTransceiver transceiverOf(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.getMid())) return transceiver;
        }
        return null;
    }

    private RtpTransceiver unmatchedTransceiver(String kind) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMid() == null && transceiver.kind.equals(kind)) return transceiver;
        }
        return null;
    }

    private String freeMid() {
        int next = 0;
        for (RtpTransceiver transceiver : transceivers) {
            try {
                if (transceiver.getMid() != null) next = Math.max(next, Integer.parseInt(transceiver.getMid()) + 1);
            } catch (NumberFormatException ignored) {
                // A non-numeric remote mid cannot collide with a number.
            }
        }
        return Integer.toString(next);
    }

    private void attachRemoteTrack(RtpTransceiver transceiver, RemoteSection section) {
        String trackId = section.trackId != null ? section.trackId : section.kind + section.mid;
        MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(section.kind) ? new VideoTrack(trackId) : new AudioTrack(trackId);
        transceiver.getReceiver().attach(track);
        if (section.streamId == null || section.streamId.equals("-")) return;
        MediaStream stream = remoteStreams.get(section.streamId);
        if (stream == null) {
            stream = new MediaStream(section.streamId);
            remoteStreams.put(section.streamId, stream);
        }
        if (track instanceof VideoTrack) stream.videoTracks.add((VideoTrack) track);
        else stream.audioTracks.add((AudioTrack) track);
    }

    private synchronized MediaStream[] streamsOf(MediaStreamTrack track) {
        List<MediaStream> streams = new ArrayList<>();
        for (MediaStream stream : remoteStreams.values()) {
            if (stream.audioTracks.contains(track) || stream.videoTracks.contains(track)) streams.add(stream);
        }
        return streams.toArray(new MediaStream[0]);
    }

    private String describe(boolean offer, List<RtpTransceiver> sections, List<String> directions) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + (sdpVersion++) + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        Set<String> streams = new LinkedHashSet<>();
        for (RtpTransceiver transceiver : sections) {
            bundle.append(' ').append(transceiver.getMid());
            if (transceiver.getSender().track() != null) streams.addAll(transceiver.getSender().getStreams());
        }
        line(sdp, bundle.toString());
        StringBuilder semantic = new StringBuilder("a=msid-semantic: WMS");
        for (String stream : streams) semantic.append(' ').append(stream);
        line(sdp, semantic.toString());
        for (int index = 0; index < sections.size(); index++) {
            RtpTransceiver transceiver = sections.get(index);
            String direction = directions.get(index);
            boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(transceiver.kind);
            // Each section offers a single codec, opus on payload 111 for audio and VP8 on 96 for
            // video, with no rtcp-fb, extmap or ssrc lines, unlike WebRTC, which lists several
            // codecs and those attributes.
            String payload = audio ? "111" : "96";
            line(sdp, "m=" + transceiver.kind + " 9 UDP/TLS/RTP/SAVPF " + payload);
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + iceUfrag);
            line(sdp, "a=ice-pwd:" + icePwd);
            line(sdp, "a=fingerprint:sha-256 " + fingerprint);
            line(sdp, "a=setup:" + (offer ? "actpass" : "active"));
            line(sdp, "a=mid:" + transceiver.getMid());
            line(sdp, "a=" + direction);
            MediaStreamTrack track = transceiver.getSender().track();
            if (track != null && (direction.equals("sendrecv") || direction.equals("sendonly"))) {
                for (String stream : transceiver.getSender().getStreams()) line(sdp, "a=msid:" + stream + " " + track.id());
            }
            line(sdp, "a=rtcp-mux");
            line(sdp, "a=rtpmap:" + payload + (audio ? " opus/48000/2" : " VP8/90000"));
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    /** Reads the m-lines of an SDP text; null when the text is not SDP. */
    private static List<RemoteSection> parse(String sdp) {
        // Any text starting with v= is accepted, and lines it does not know are skipped, unlike
        // WebRTC, which rejects a description it cannot parse and names the bad line in its error.
        if (sdp == null || !sdp.startsWith("v=")) return null;
        List<RemoteSection> sections = new ArrayList<>();
        RemoteSection current = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                current = new RemoteSection(line.substring(2).split(" ")[0]);
                current.mid = Integer.toString(sections.size());
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                current.streamId = ids[0];
                if (ids.length > 1) current.trackId = ids[1];
            } else if (line.startsWith("a=candidate:")) {
                current.candidates.add(line.substring(2));
            }
        }
        return sections;
    }

    private static String token(SecureRandom random, int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }

    private static String sha256Fingerprint(byte[] certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : digest) {
                if (fingerprint.length() > 0) fingerprint.append(':');
                fingerprint.append(String.format("%02X", b & 0xff));
            }
            return fingerprint.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
