/*
 * A single screen handles one voice or video call, on either the caller's or the callee's side.
 * onCreate reads the intent extras, fills in the caller card, and registers messageListener on
 * EventBus. It also starts polling and the ring tone; the caller's side goes straight to
 * requestPermissions, while the callee waits for the accept button. Once permissions are granted,
 * startCall saves and reconfigures audio, then launches CallSetupLambda. Signaling arrives in
 * onSignalingMessage, which drops duplicates and events for other calls before acting on answers,
 * ICE candidates and hang-ups. The released flag makes releaseResources run once, and most entry
 * points return early once it is set.
 */
package com.cysara.changliao

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import app.chat.ui.CallAvatarLoader
import app.chat.ui.CallEventAction
import app.chat.ui.CallControlClickListener
import app.chat.ui.CallSetupLambda
import app.chat.ui.ChatEventDispatcher
import call.ErrorReportJob
import app.chat.ui.IncomingCallHandler
import call.MessageSyncJob
import call.PollingJob
import call.CallTimerTask
import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.android.material.button.MaterialButton
import crypto.CallCrypto
import app.data.ChatService
import app.notify.EventBus
import app.api.JsonCodec
import app.api.ApiConfig
import app.chat.ui2.ConversationUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import sync.SyncCallback
import java.util.LinkedHashSet

/**
 * Members are public because helper objects such as CallTimerTask, CallControlClickListener and
 * ChatEventDispatcher are built with this activity as an argument.
 */
class IncomingCallActivity : BaseActivity() {

    lateinit var repository: ChatService
    /**
     * Stays empty when the call_id extra is missing; a blank id keeps polling and message sync
     * from starting.
     */
    var callId: String = ""
    /**
     * Keyed by type plus raw JSON, so only byte-identical repeats are dropped; entries are never
     * removed while the activity lives.
     */
    val seenEvents = LinkedHashSet<String>()
    val pendingEvents = java.util.concurrent.ConcurrentLinkedQueue<Pair<String, String>>()
    var peerConnection: PeerConnection? = null
    var videoSource: org.webrtc.VideoSource? = null
    var audioSource: org.webrtc.AudioSource? = null
    var audioTrack: AudioTrack? = null
    var cameraCapturer: CameraVideoCapturer? = null
    var textureHelper: org.webrtc.SurfaceTextureHelper? = null
    /**
     * Holds ICE candidates that arrive before the remote description is applied;
     * flushIceCandidates drains them into the peer connection.
     */
    val pendingCandidates = mutableListOf<IceCandidate>()
    /**
     * Set once by startCall; it blocks a second start and stops call_answered_elsewhere from
     * ending a call this device already accepted.
     */
    var connecting = false
    var released = false
    var answeredElsewhere = false
    var pendingFlag = false
    var startTime = 0L
    var pollJob: Job? = null
    var syncJob: Job? = null
    var remoteDescriptionSet = false
    /**
     * Set before setRemoteDescription is called, so a second call_answer with a different payload
     * is ignored while the first is still being applied.
     */
    var answerReceived = false
    lateinit var audioManager: AudioManager
    /**
     * These saved values are captured in startCall and written back in releaseResources, but only
     * when audioConfigured is true.
     */
    var savedAudioMode = AudioManager.MODE_NORMAL
    var savedSpeakerphone = false
    var muted = false
    var speakerOn = false
    var audioConfigured = false
    var micWasMuted = false
    var audioFocusRequest: AudioFocusRequest? = null
    var videoSwapped = false
    var ringTone: ToneGenerator? = null

    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    val toneCadenceTask = CallTimerTask(this, 1)
    /**
     * The two tasks differ only by their integer argument; both are cancelled through mainHandler,
     * so they must be posted there.
     */
    val callTimerTask = CallTimerTask(this, 0)
    var callTimer = 0L
    /**
     * Generated on first use and kept for the whole activity, so CallCrypto.setupPeer always sees
     * the same pair.
     */
    val keyPair by lazy {
        CallCrypto.generateKeyPair()
    }
    /**
     * Only the exact extra "video" selects video; a missing or different value means an audio
     * call.
     */
    val videoCallFlag by lazy { intent.getStringExtra("call_kind") == "video" }
    val mediaType by lazy { if (videoCallFlag) "video" else "audio" }
    val messageListener = ChatEventDispatcher(2, this)
    /**
     * Registered while the activity is constructed, as the activity result API requires
     * registration before the activity is started.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // 权限结果：全部授予则开始通话，否则结束通话
        if (!isOutgoing()) stopRingTone()
        // For example, on an audio call the result {RECORD_AUDIO=true, CAMERA=false} gives
        // [CAMERA], which becomes empty after the removal below, so the call starts.
        val needed = result.filterValues { v -> !v }.keys.toMutableList()
        if (getCallType() != "video") needed.remove("android.permission.CAMERA")
        if (needed.isEmpty()) {
            startCall()
        } else {
            reportError("permission_denied")
        }
    }

    fun isVideoCall(): Boolean = videoCallFlag
    fun getCallType(): String = mediaType

    /** True on the caller's side (extra "outgoing"); the callee's screen is started with call_id and offer. */
    fun isOutgoing(): Boolean = intent.getBooleanExtra("outgoing", false)

    /**
     * Truncates toward zero: 120 dp at density 2.75 gives 330 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Only the set callbacks are forwarded, because onCreateSuccess discards the SDP; any failure
     * becomes a reported error instead of a callback.
     */
    private inner class SdpObserver(
        private val onSuccess: () -> Unit
    ) : org.webrtc.SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = Unit
        override fun onSetSuccess() = onSuccess()
        override fun onCreateFailure(error: String?) = reportError("sdp_create_failed")
        override fun onSetFailure(error: String?) = reportError("sdp_set_failed")
    }

    /**
     * Runs the repository retry with SyncCallback(3). On success it reloads the room's history
     * when room_id is present and then broadcasts two update events with an empty JSON object; a
     * failed result dispatches nothing.
     */
    suspend fun syncAndNotify() {
        repository.runWithRetry(SyncCallback(3)).onSuccess {
            val roomId = intent.getStringExtra("room_id") ?: ""
            if (roomId.isNotBlank()) {
                repository.loadHistory(roomId)
            }
            EventBus.dispatch("messages_synced", "{}")
            EventBus.dispatch("conversation_updated", "{}")
        }
    }

    /** 有通话且未释放时，启动一次消息同步（已在运行则跳过） */
    fun startMessageSync() {
        if (callId.isNotBlank() && !released) {
            // Prevents overlapping sync jobs; a finished or cancelled job is replaced by a new
            // one.
            if (syncJob?.isActive != true) {
                syncJob = lifecycleScope.launch(block = MessageSyncJob(this))
            }
        }
    }

    /**
     * Does nothing and keeps the queue when there is no peer connection yet. The queue is copied
     * and cleared before adding, so candidates queued during the loop are left for the next flush.
     */
    fun flushIceCandidates() {
        val peer = peerConnection ?: return
        val queued = pendingCandidates.toList()
        pendingCandidates.clear()
        queued.forEach(peer::addIceCandidate)
    }

    /** 确保通话音量不会过低 */
    fun ensureMinimumVolume() {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        if (max > 0 && current * 3 < max) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (max * 2 / 3).coerceAtLeast(1), 0)
        }
    }

    /**
     * On Android 12 and later it picks the built-in speaker or earpiece as the communication
     * device. If that device is unavailable or rejected, it falls back to the older speakerphone
     * flag and records what the system actually reports.
     */
    fun setSpeakerphone(enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = if (enabled) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            val device = audioManager.availableCommunicationDevices.firstOrNull { it.type == type }
            if (device != null && audioManager.setCommunicationDevice(device)) {
                speakerOn = enabled
                return
            }
        }
        audioManager.isSpeakerphoneOn = enabled
        speakerOn = audioManager.isSpeakerphoneOn
    }

    fun reportError(errorType: String) {
        // Errors after release are dropped, and the job runs in lifecycleScope, so it is cancelled
        // if the activity is destroyed.
        if (released) return
        lifecycleScope.launch(block = ErrorReportJob(this, errorType))
    }

    fun startRingTone() {
        // Stopping first means at most one ToneGenerator exists, and a running cadence is
        // cancelled before the new one starts.
        stopRingTone()
        // 处于通信模式时走通话流；否则来电用铃声流，去电回铃用通话流
        val stream = if (::audioManager.isInitialized && audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
            AudioManager.STREAM_VOICE_CALL
        } else if (!isOutgoing()) {
            AudioManager.STREAM_RING
        } else AudioManager.STREAM_VOICE_CALL
        // The ToneGenerator constructor throws a RuntimeException when it cannot be created; the
        // tone is then left null rather than failing the screen.
        ringTone = try {
            ToneGenerator(stream, 80)
        } catch (e: Throwable) {
            null
        }
        // Runs the cadence task synchronously on the calling thread instead of posting it.
        toneCadenceTask.run()
    }

    fun stopRingTone() {
        mainHandler.removeCallbacks(toneCadenceTask)
        // Each step is wrapped separately so a failing stop still lets release run.
        runCatching { ringTone?.stopTone() }
        runCatching { ringTone?.release() }
        ringTone = null
    }

    fun startPolling() {
        // Keeps a single poll loop; there is no call to poll without an id.
        if (pollJob?.isActive == true) return
        if (callId.isBlank()) return
        pollJob = lifecycleScope.launch(block = PollingJob(this))
    }

    /**
     * The checks run in order: released, duplicate, unparsable JSON, then other call ids. Gson
     * parses JSON numbers as Double, so a numeric callId never equals the String id.
     */
    fun onSignalingMessage(type: String, payloadJson: String) {
        if (released) return
        val eventKey = "$type:$payloadJson"
        if (!seenEvents.add(eventKey)) return
        val payload = runCatching { JsonCodec.gson.fromJson(payloadJson, Map::class.java) }.getOrNull() ?: return
        if (payload["callId"] != callId) return
        // Only the caller acts on an answer, and only once. The key exchange gets the local offer
        // SDP (empty if none was set) and the remote answer, and a failure stops before any remote
        // description is applied.
        if (type == "call_answer" && isOutgoing() && !remoteDescriptionSet && !answerReceived) {
            stopRingTone()
            val sdp = payload["answer"] as? String ?: return
            val calleeKey = payload["calleeKey"] as? String ?: return
            try {
                CallCrypto.setupPeer(
                    keyPair,
                    calleeKey,
                    callId,
                    peerConnection?.localDescription?.description ?: "",
                    sdp
                )
            } catch (e: Exception) {
                reportError("key_exchange_failed")
                return
            }
            answerReceived = true
            peerConnection?.setRemoteDescription(SdpObserver {
                // CallEventAction(this, 2) runs on the UI thread only after the answer is applied.
                runOnUiThread(CallEventAction(this, 2))
            }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            return
        }
        if (type == "call_candidate") {
            // Because Gson yields Double for numbers, the index goes through Number; 1.0 becomes
            // 1, and a missing index becomes 0. A missing candidate string returns from the whole
            // method, so nothing is queued.
            val candidate = payload["candidate"] as? Map<*, *> ?: return
            val ice = IceCandidate(
                candidate["sdpMid"] as? String,
                (candidate["sdpMLineIndex"] as? Number)?.toInt() ?: 0,
                candidate["candidate"] as? String ?: return
            )
            // Adding before the remote description exists could fail, so early candidates wait in
            // pendingCandidates.
            if (peerConnection != null && remoteDescriptionSet) peerConnection?.addIceCandidate(ice) else pendingCandidates.add(ice)
            return
        }
        if (type == "call_answered_elsewhere") {
            // 多设备接听：其他设备先接，本端应停止响铃并结束（接听的设备已在 connecting）
            if (!isOutgoing() && !connecting && !answeredElsewhere) {
                answeredElsewhere = true
                android.widget.Toast.makeText(this, "已在其他设备接听", android.widget.Toast.LENGTH_SHORT).show()
                showMessage("已在其他设备接听")
                endCall()
            }
            return
        }
        if (type == "call_ended") {
            // 对方结束通话
            if (payload["reason"] == "no_answer") {
                android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT).show()
            }
            // The app-scope handler is launched before endCall, so it starts while the activity
            // still holds its state.
            notifyCallEnded()
            endCall()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        repository = ChatService(this)
        callId = intent.getStringExtra("call_id") ?: ""
        if (callId.isNotBlank()) {
            // Clears the notification posted under the id callId.hashCode(); the same id must be
            // used when posting it.
            NotificationManagerCompat.from(this).cancel(callId.hashCode())
        }
        audioManager = getSystemService(AudioManager::class.java)
        val name = intent.getStringExtra("caller_name") ?: ""
        findViewById<TextView>(R.id.nameView).text = name
        val safeName = name.ifBlank { "" }
        // Shows the uppercased first character of the name, or "?" when the name is empty; the
        // circle colour comes from ConversationUtils.avatarResId for the same name.
        findViewById<TextView>(R.id.avatarFallback).text = safeName.firstOrNull()?.toString()?.uppercase() ?: "?"
        findViewById<TextView>(R.id.avatarFallback).background =
            android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(getColor(ConversationUtils.avatarResId(safeName)))
            }
        // A direct avatar URL is preferred; without it the avatar is looked up by room_id, and
        // with neither the fallback letter stays.
        val avatarUrl = intent.getStringExtra("caller_avatar")
        if (!avatarUrl.isNullOrBlank()) {
            loadAvatar(avatarUrl)
        } else {
            // 没有头像地址时按 room_id 加载头像
            val roomId = intent.getStringExtra("room_id").orEmpty()
            if (roomId.isNotBlank()) {
                lifecycleScope.launch(block = CallAvatarLoader(this, roomId))
            }
        }
        findViewById<TextView>(R.id.callStatus).text =
            if (getCallType() == "video") "" else ""
        findViewById<MaterialButton>(R.id.acceptButton).setOnClickListener(CallControlClickListener(this, 5))
        findViewById<MaterialButton>(R.id.rejectButton).setOnClickListener(CallControlClickListener(this, 6))
        // 取消按钮
        findViewById<View>(R.id.cancelRing).setOnClickListener(CallControlClickListener(this, 7))
        // 通话控制按钮
        speakerOn = getCallType() == "video"  // video calls default to speaker output
        findViewById<View>(R.id.muteBtn).setOnClickListener(CallControlClickListener(this, 8))
        findViewById<View>(R.id.speakerBtn).setOnClickListener(CallControlClickListener(this, 0))
        findViewById<View>(R.id.btnSwitchCamera).setOnClickListener(CallControlClickListener(this, 2))
        findViewById<View>(R.id.btnChat).setOnClickListener(CallControlClickListener(this, 1))
        findViewById<View>(R.id.localVideo).setOnClickListener(CallControlClickListener(this, 3))
        findViewById<View>(R.id.remoteVideo).setOnClickListener(CallControlClickListener(this, 4))
        if (getCallType() != "video") {
            findViewById<android.view.View>(R.id.remoteVideo).visibility = android.view.View.GONE
            findViewById<android.view.View>(R.id.localVideo).visibility = android.view.View.GONE
        }
        // Paired with removeListener in onDestroy.
        EventBus.addListener(messageListener)
        if (callId.isNotBlank()) startPolling()
        // The tone starts before any audio mode change, so the callee rings on the ring stream and
        // the caller hears ringback on the voice-call stream.
        startRingTone()
        // The caller has nothing to accept, so its buttons switch to cancel and setup begins at
        // once.
        if (isOutgoing()) {
            findViewById<MaterialButton>(R.id.acceptButton).visibility = android.view.View.GONE
            findViewById<MaterialButton>(R.id.rejectButton).visibility = android.view.View.GONE
            findViewById<View>(R.id.cancelRing).visibility = android.view.View.VISIBLE
            findViewById<TextView>(R.id.callStatus).text = ""
            requestPermissions()
        }
    }

    override fun onDestroy() {
        // The listener is removed before release so no signaling event lands mid-teardown.
        EventBus.removeListener(messageListener)
        releaseResources()
        super.onDestroy()
    }

    fun requestPermissions() {
        // The callee's ringing stops as soon as the call is accepted, before any permission dialog
        // appears.
        if (!isOutgoing()) stopRingTone()
        val requiredPermissions = buildList {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.RECORD_AUDIO)
            if (getCallType() == "video" && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.CAMERA)
        }
        // Only missing permissions are requested; if none are missing, the call starts without a
        // dialog.
        if (requiredPermissions.isEmpty()) startCall() else permissionLauncher.launch(requiredPermissions.toTypedArray())
    }

    fun startCall() {
        // Guards against a double tap on accept and against starting after teardown.
        if (connecting || released) return
        connecting = true
        findViewById<MaterialButton>(R.id.acceptButton).visibility = android.view.View.GONE
        findViewById<MaterialButton>(R.id.rejectButton).visibility = android.view.View.GONE
        findViewById<View>(R.id.cancelRing).visibility = android.view.View.VISIBLE
        findViewById<TextView>(R.id.callStatus).text = "正在交换密钥…"
        // Set before the audio state is changed, so releaseResources restores mode, speaker and
        // mic even if setup later fails.
        audioConfigured = true
        micWasMuted = audioManager.isMicrophoneMute
        savedAudioMode = audioManager.mode
        savedSpeakerphone = audioManager.isSpeakerphoneOn
        // 切到语音通信模式
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false
        // 按当前外放状态路由音频
        setSpeakerphone(speakerOn)
        ensureMinimumVolume()
        // On Android 8 and later the request object is kept because it is needed again to abandon
        // focus; older versions use the deprecated stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .build()
            audioFocusRequest = focusRequest
            audioManager.requestAudioFocus(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        }
        // Ringback restarts after the mode switch so it moves to the voice-call stream used during
        // the call.
        if (isOutgoing()) startRingTone()
        // 显示控制条
        findViewById<View>(R.id.controlBar).visibility = android.view.View.VISIBLE
        findViewById<View>(R.id.topInfoBar).visibility = android.view.View.VISIBLE
        updateControls()
        // The peer connection and media setup run in CallSetupLambda inside lifecycleScope, so
        // they are cancelled when the activity is destroyed.
        lifecycleScope.launch(block = CallSetupLambda(this))
    }

    fun loadAvatar(url: String?) {
        if (url.isNullOrBlank()) return
        val target = findViewById<ImageView>(R.id.callerAvatar)
        val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) url
        else ApiConfig.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
        target.context.imageLoader.enqueue(
            ImageRequest.Builder(target.context)
                .data(fullUrl)
                .target(target)
                .transformations(listOf(CircleCropTransformation()))
                .build()
        )
    }

    /**
     * Redraws the mute and speaker buttons from the muted and speakerOn fields; call it after
     * changing either one.
     */
    fun updateControls() {
        // 麦克风按钮
        val muteBtn = findViewById<android.widget.ImageButton>(R.id.muteBtn)
        muteBtn.setImageResource(if (muted) R.drawable.ic_livekit_mic_muted else R.drawable.ic_livekit_mic)
        muteBtn.isSelected = muted
        muteBtn.contentDescription = if (muted) "" else ""
        findViewById<TextView>(R.id.callMuteLabel).text = if (muted) "" else ""
        // 扬声器按钮
        val spkBtn = findViewById<View>(R.id.speakerBtn)
        spkBtn.isSelected = speakerOn
        spkBtn.backgroundTintList = ColorStateList.valueOf(
            getColor(if (speakerOn) R.color.call_speaker_on else R.color.call_speaker_off)
        )
        spkBtn.contentDescription = if (speakerOn) "" else ""
        findViewById<TextView>(R.id.callSpeakerLabel).text = if (speakerOn) "" else ""
    }

    /**
     * Lays the views out from the current videoSwapped value but does not flip it; the caller
     * toggles the flag first. With false, remote is fullscreen and local becomes a 120×180 dp
     * inset at the top end with 18 dp margins.
     */
    fun swapVideoViews() {
        if (getCallType() != "video") return
        val local = findViewById<SurfaceViewRenderer>(R.id.localVideo)
        val remote = findViewById<SurfaceViewRenderer>(R.id.remoteVideo)
        val fullscreen = if (videoSwapped) local else remote
        val pip = if (videoSwapped) remote else local
        fullscreen.layoutParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        )
        pip.layoutParams = android.widget.FrameLayout.LayoutParams(
            dpToPx(120), dpToPx(180), Gravity.TOP or Gravity.END
        ).apply { setMargins(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18)) }
        // The inset surface is marked as a media overlay so it draws above the fullscreen surface;
        // the buttons and labels are then brought to the front so they stay above both videos.
        fullscreen.setZOrderMediaOverlay(false)
        pip.setZOrderMediaOverlay(true)
        pip.bringToFront()
        findViewById<View>(R.id.btnSwitchCamera).bringToFront()
        findViewById<View>(R.id.btnChat).bringToFront()
        findViewById<View>(R.id.callChatLabel).bringToFront()
        findViewById<View>(R.id.callCameraLabel).bringToFront()
    }

    fun showMessage(message: String) {
        // Posts to the UI thread, so it can be called from background code.
        runOnUiThread { android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show() }
    }

    fun releaseResources() {
        // Runs once; every later call, including the one from onDestroy after endCall, returns
        // immediately.
        if (released) return
        released = true
        pollJob?.cancel()
        pollJob = null
        // 停掉通话计时器
        mainHandler.removeCallbacks(callTimerTask)
        callTimer = 0
        stopRingTone()
        // 释放顺序：先停止采集，再关闭连接，最后释放轨道和源
        try { cameraCapturer?.stopCapture() } catch (e: Exception) {}
        try { cameraCapturer?.dispose() } catch (e: Exception) {}
        try { textureHelper?.dispose() } catch (e: Exception) {}
        try { audioTrack?.setEnabled(false) } catch (e: Exception) {}
        try { peerConnection?.senders?.forEach { it.track()?.setEnabled(false) } } catch (e: Exception) {}
        try { peerConnection?.receivers?.forEach { it.track()?.setEnabled(false) } } catch (e: Exception) {}
        try { peerConnection?.close() } catch (e: Exception) {}
        try { peerConnection?.dispose() } catch (e: Exception) {}
        try { audioTrack?.dispose() } catch (e: Exception) {}
        try { videoSource?.dispose() } catch (e: Exception) {}
        try { audioSource?.dispose() } catch (e: Exception) {}
        if (getCallType() == "video") {
            try { findViewById<SurfaceViewRenderer>(R.id.localVideo).release() } catch (e: Exception) {}
            try { findViewById<SurfaceViewRenderer>(R.id.remoteVideo).release() } catch (e: Exception) {}
        }
        cameraCapturer = null
        textureHelper = null
        peerConnection = null
        videoSource = null
        audioSource = null
        audioTrack = null

        // Audio is restored only if startCall changed it. The communication device is cleared
        // before the speaker flag and mode are restored, and focus is abandoned through the same
        // API used to request it.
        if (::audioManager.isInitialized && audioConfigured) {
            audioConfigured = false
            audioManager.isMicrophoneMute = micWasMuted
            // Android 12+ 清除通信设备
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
            @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = savedSpeakerphone
            audioManager.mode = savedAudioMode
            val focusRequest = audioFocusRequest
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest)
            } else {
                @Suppress("DEPRECATION") audioManager.abandonAudioFocus(null)
            }
            audioFocusRequest = null
        }
    }

    /**
     * Release happens before finishing, and finish is skipped when the activity is already
     * finishing.
     */
    fun endCall() {
        releaseResources()
        if (!isFinishing) finish()
    }

    /** 在应用级作用域中处理通话结束 */
    fun notifyCallEnded() {
        (application as? ImApp)?.let { app ->
            app.appScope.launch(block = IncomingCallHandler(this))
        }
    }

    companion object {
        // Read by SharedCallback and IncomingCallRunnable.
        @JvmField val INIT_TOKEN = 0
        @JvmField val defaultFlags = 0
    }

}
