// Stand-in for org.webrtc.AudioSource (io.getstream:stream-webrtc-android): the real WebRTC engine
// is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

/** The microphone source of audio tracks; the stand-in engine captures no sound. */
public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
        // No native source to free.
    }
}
