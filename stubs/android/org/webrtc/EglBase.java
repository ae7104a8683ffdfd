// Stand-in for org.webrtc.EglBase (io.getstream:stream-webrtc-android): the real WebRTC engine is
// native Android code that cannot load on the JVM, so its Java API is replaced here. No EGL
// context is made: the stand-in renderers draw no video.
package org.webrtc;

public interface EglBase {
    /** The shared context handed to renderers and texture helpers. */
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
                // No EGL resources to free.
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
