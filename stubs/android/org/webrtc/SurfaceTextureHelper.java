// Stand-in for org.webrtc.SurfaceTextureHelper (io.getstream:stream-webrtc-android): the real
// WebRTC engine is native Android code that cannot load on the JVM, so its Java API is replaced
// here. No texture or thread is made: no camera frames reach it on the JVM.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
        // No texture to free.
    }
}
