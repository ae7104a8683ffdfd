// Stand-in for org.webrtc.CameraEnumerator (io.getstream:stream-webrtc-android): the real WebRTC
// engine is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
