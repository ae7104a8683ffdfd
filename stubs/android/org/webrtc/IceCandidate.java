// Stand-in for org.webrtc.IceCandidate (io.getstream:stream-webrtc-android): the real WebRTC engine
// is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

/** One ICE candidate line, tied to a media section by mid and m-line index. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
