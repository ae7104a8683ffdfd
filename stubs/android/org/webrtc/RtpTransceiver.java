// Stand-in for org.webrtc.RtpTransceiver (io.getstream:stream-webrtc-android): the real WebRTC
// engine is native Android code that cannot load on the JVM, so its Java API is replaced here.
package org.webrtc;

/** One media section (m-line): its mid, kind, sender and receiver. */
public class RtpTransceiver {
    final String kind;
    private volatile String mid;
    private final RtpSender sender;
    private final RtpReceiver receiver;

    RtpTransceiver(String kind, String mid, RtpSender sender, RtpReceiver receiver) {
        this.kind = kind;
        this.mid = mid;
        this.sender = sender;
        this.receiver = receiver;
    }

    public String getMid() {
        return mid;
    }

    void setMid(String mid) {
        this.mid = mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
