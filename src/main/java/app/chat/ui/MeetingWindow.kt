/*
 * Owns one meeting WebView that outlives any single MeetingActivity. The view is built on a
 * MutableContextWrapper over the application context, and attachHost repoints that wrapper at the
 * current activity. routeCallAudio saves the earlier audio mode and speaker state, and
 * restoreAudio puts them back. attachHost routes audio when audioPending is set. destroy releases
 * audio, the overlay, the WebView, the coroutine scope, the static instance and the background
 * service, then finishes the host.
 */
package app.chat.ui

import android.content.Context
import android.content.MutableContextWrapper
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.exoplayer.trackselection.SharedCallback
import app.data.ChatService
import com.cysara.changliao.MeetingActivity
import com.cysara.changliao.MeetingService
import java.lang.ref.WeakReference
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** 会议控制器：持有会议 WebView，后台由 MeetingService 保活。 */
class MeetingWindow(app: Context, val roomId: String, val meetingId: String?, val creationEntry: Boolean) {
    val appContext = app
    /**
     * The wrapper lets the WebView's context be swapped to each host without rebuilding the view.
     */
    val contextWrapper = MutableContextWrapper(app)
    @JvmField val webView = WebView(contextWrapper)
    val repository = ChatService(app)
    val gson = com.google.gson.Gson()
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. The whole scope is
     * cancelled in destroy.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A weak reference, so holding this window does not keep a finished activity alive.
     */
    var hostRef = WeakReference<MeetingActivity>(null)
    val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val audioManager = app.getSystemService(AudioManager::class.java)
    var floatingView: FloatingMeetingView? = null
    /** The floating orb while minimised; MeetingActivity and MeetingService name it overlay. */
    var overlay: FloatingMeetingView?
        get() = floatingView
        set(value) { floatingView = value }
    /**
     * Makes destroy run once and stops startBackgroundService after teardown.
     */
    var destroyed = false
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile var meetingUri: URI? = null
    var title = "畅聊会议"
    var subtitle: String? = null
    var audioRouted = false
    /**
     * Meaningful only while audioRouted is true, since routeCallAudio fills it and restoreAudio
     * reads it back.
     */
    var savedAudioMode = AudioManager.MODE_NORMAL
    var savedSpeakerphoneOn = false
    var audioFocusRequest: AudioFocusRequest? = null
    var audioPending = false

    init {
        // Each construction replaces the static instance. destroy clears it only if it still
        // points here.
        instance = this
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets page audio and video start without a user tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // The page reaches native code as MeetingNative. destroy removes the interface before
        // destroying the view.
        webView.addJavascriptInterface(WebBridge(this), "MeetingNative")
        webView.webViewClient = MeetingWebViewClient(this)
        webView.webChromeClient = MeetingChromeClient(this)
        webView.loadUrl("https://meeting.local/meeting-window.html")
    }

    fun attachHost(host: MeetingActivity) {
        // Leaving the minimised state removes the orb, which also detaches the WebView.
        if (floatingView != null) removeOverlay()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.alpha = 1f
        hostRef = WeakReference(host)
        // The WebView's context lookups now delegate to the host activity.
        contextWrapper.baseContext = host
        if (audioPending) routeCallAudio()
        // The document.body guard avoids a script error if this runs before the page has a body.
        webView.evaluateJavascript("document.body && document.body.classList.remove('meeting-minimized','keyboard-open')", null)
    }

    /**
     * Insets of the hosting container: system bars, cutout and keyboard become its padding and the
     * page is told whether the keyboard is open (SharedCallback's insets listener).
     */
    fun applyInsets(insets: WindowInsetsCompat): WindowInsetsCompat {
        // With no parent container, the insets are returned unchanged.
        val container = webView.parent as? View ?: return insets
        return SharedCallback(0, this).onApplyWindowInsets(container, insets)
    }

    fun destroy() {
        if (destroyed) return
        // Set first, so a repeated call returns at once.
        destroyed = true
        audioPending = false
        restoreAudio()
        removeOverlay()
        // The host is read before clearing the reference, so it can be finished last.
        val host = hostRef.get()
        hostRef.clear()
        webView.removeJavascriptInterface("MeetingNative")
        webView.stopLoading()
        webView.destroy()
        scope.cancel()
        // Cleared only if no newer window has replaced this one.
        if (instance === this) instance = null
        appContext.stopService(android.content.Intent(appContext, MeetingService::class.java))
        host?.finish()
    }

    fun routeCallAudio() {
        // Skipping when already routed keeps the saved mode from being overwritten with
        // MODE_IN_COMMUNICATION.
        if (audioRouted) return
        audioRouted = true
        savedAudioMode = audioManager.mode
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            // Devices are tried in order: any headset or hearing aid, then the built-in speaker,
            // then the earpiece. With a wired headset and the speaker both present, the headset
            // wins. If nothing matches, no device is set.
            val target = devices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_HEARING_AID
            } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            if (target != null) audioManager.setCommunicationDevice(target)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below S, speakerphone is forced on whatever headsets are attached.
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            // The request is kept so that restoreAudio abandons the same request.
            audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /**
     * Returns false without starting when destroyed, when the host is gone, or when it is
     * finishing. A start failure shows a toast and also returns false.
     */
    fun startBackgroundService(): Boolean {
        if (destroyed) return false
        val host = hostRef.get() ?: return false
        if (host.isFinishing) return false
        return runCatching {
            val intent = android.content.Intent(appContext, MeetingService::class.java)
            // From O, a foreground-service start is required, and the service must then promptly
            // call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(appContext, intent)
            else appContext.startService(intent)
        }.onFailure {
            Toast.makeText(appContext, "会议后台服务启动失败，请保持会议页面打开", Toast.LENGTH_LONG).show()
        }.isSuccess
    }

    fun removeOverlay() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.alpha = 1f
        // removeViewImmediate throws if the view is not attached to the window manager, so the
        // error is swallowed.
        floatingView?.let { runCatching { windowManager.removeViewImmediate(it) } }
        floatingView = null
    }

    fun restoreAudio() {
        if (!audioRouted) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
        audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
        audioManager.mode = savedAudioMode
        // Below O, abandonAudioFocus(null) matches the null listener passed to requestAudioFocus.
        audioFocusRequest?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioManager.abandonAudioFocusRequest(it) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
        }
        audioFocusRequest = null
        // Reset, so a later routeCallAudio saves fresh state.
        audioRouted = false
    }

    companion object {
        var instance: MeetingWindow? = null
    }

}
