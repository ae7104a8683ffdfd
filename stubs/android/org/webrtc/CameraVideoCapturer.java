// Stand-in for org.webrtc.CameraVideoCapturer (io.getstream:stream-webrtc-android): the real WebRTC
// engine is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Result of switchCamera: done (with whether the new camera faces front) or an error. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Camera open/close/error events of a capturer. */
    interface CameraEventsHandler {
        default void onCameraError(String errorDescription) {
        }

        default void onCameraOpening(String cameraName) {
        }

        default void onCameraClosed() {
        }
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
