// Stand-in for org.webrtc.RtpReceiver (io.getstream:stream-webrtc-android): the real WebRTC engine
// is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

/** Receives the remote track of one media section, once the remote description says it is sent. */
public class RtpReceiver {
    private final String id;
    private volatile MediaStreamTrack track;

    RtpReceiver(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    void attach(MediaStreamTrack track) {
        this.track = track;
    }
}
