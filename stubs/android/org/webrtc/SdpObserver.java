// Stand-in for org.webrtc.SdpObserver (io.getstream:stream-webrtc-android): the real WebRTC engine
// is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

/** Result of createOffer/createAnswer (onCreate*) and setLocal/RemoteDescription (onSet*). */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
