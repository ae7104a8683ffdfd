package app.rtc

import android.content.Context
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * The app's one WebRTC engine: initialises the library once, then keeps a shared EGL context
 * (for the video renderers and the camera texture helper) and a peer connection factory for
 * every call.
 */
object WebRtcEngine {
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null

    /** Initialises the engine on first use; later calls do nothing. */
    @Synchronized
    fun prepare(context: Context) {
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        eglBase = EglBase.create()
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
    }

    @Synchronized
    fun factory(): PeerConnectionFactory = checkNotNull(factory) { "WebRtcEngine.prepare was not called" }

    @Synchronized
    fun eglBase(): EglBase = checkNotNull(eglBase) { "WebRtcEngine.prepare was not called" }
}
