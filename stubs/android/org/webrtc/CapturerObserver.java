// Stand-in for org.webrtc.CapturerObserver (io.getstream:stream-webrtc-android): the real WebRTC
// engine is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

/** Told by a capturer when it starts, stops and has a frame. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
