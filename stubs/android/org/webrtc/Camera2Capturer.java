// Stand-in for org.webrtc.Camera2Capturer (io.getstream:stream-webrtc-android): the real WebRTC
// engine is native Android code that cannot load on the JVM, so its Java API is replaced here.
// Opening a camera device is not rebuilt: capture starts and stops, but no frame is produced.
package org.webrtc;

import android.content.Context;

public class Camera2Capturer implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private final CameraEnumerator enumerator;
    private volatile String cameraName;
    private CapturerObserver capturerObserver;
    private boolean capturing;

    Camera2Capturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        CapturerObserver observer;
        synchronized (this) {
            if (capturerObserver == null) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
            if (capturing) return;
            capturing = true;
            observer = capturerObserver;
        }
        if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        CapturerObserver observer;
        synchronized (this) {
            if (!capturing) return;
            capturing = false;
            observer = capturerObserver;
        }
        observer.onCapturerStopped();
        if (eventsHandler != null) eventsHandler.onCameraClosed();
    }

    /** Moves to the next camera the enumerator lists; an error when there is no other camera. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int index = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(cameraName)) index = i;
        }
        String next = names[(index + 1) % names.length];
        cameraName = next;
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(next));
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
