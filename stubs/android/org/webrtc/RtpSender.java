// Stand-in for org.webrtc.RtpSender (io.getstream:stream-webrtc-android): the real WebRTC engine is
// native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Sends one local track (or nothing yet) in one media section. */
public class RtpSender {
    private final String id;
    private volatile MediaStreamTrack track;
    private volatile List<String> streamIds = new ArrayList<>();

    RtpSender(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public List<String> getStreams() {
        return new ArrayList<>(streamIds);
    }

    void attach(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
    }
}
