// Stand-in for org.webrtc.MediaStream (io.getstream:stream-webrtc-android): the real WebRTC engine
// is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** The tracks that share one stream id (the "msid" of the SDP). */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
