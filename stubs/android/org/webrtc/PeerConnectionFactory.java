// Stand-in for org.webrtc.PeerConnectionFactory (io.getstream:stream-webrtc-android): the real
// WebRTC engine is native Android code that cannot load on the JVM, so its Java API is replaced
// here. Nothing native is loaded; connections made here run the stand-in PeerConnection.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        InitializationOptions() {
        }

        public static Builder builder(android.content.Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            Builder() {
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    /** Nothing to load: the stand-in engine has no native library. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    // Connection events are delivered on this thread, as the real engine's signaling thread does.
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean disposed;

    PeerConnectionFactory() {
    }

    /** A new connection, or null once the factory is disposed. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) return null;
        return new PeerConnection(rtcConfig, observer, signalingThread);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public void dispose() {
        disposed = true;
    }
}
