// Stand-in for org.webrtc.AudioTrack (io.getstream:stream-webrtc-android): the real WebRTC engine
// is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

/** An audio track; no sound is captured or played by the stand-in engine. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }
}
