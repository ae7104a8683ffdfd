// Stand-in for org.webrtc.VideoSink (io.getstream:stream-webrtc-android): the real WebRTC engine is
// native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

/** Receives the frames of a video track. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
