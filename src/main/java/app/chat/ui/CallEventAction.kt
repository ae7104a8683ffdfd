package app.chat.ui

import androidx.lifecycle.lifecycleScope
import app.model.CallAnswerRequest
import app.model.CallCreateRequest
import app.sdp.SdpObserverAdapter
import com.cysara.changliao.IncomingCallActivity
import crypto.CallCrypto
import kotlinx.coroutines.launch
import org.webrtc.MediaConstraints

/**
 * Steps of the call set-up, run on the UI thread when the engine has finished the one before:
 * 0 the caller's offer is applied: the call is created on the server (POST api/calls) with the
 *   offer and the caller's public key, then its signals are polled;
 * 1 the callee's answer is applied: it is sent (POST api/calls/{callId}/answer) with the callee's
 *   public key;
 * 2 the callee's answer is applied as the caller's remote description;
 * 3 the caller's offer is applied as the callee's remote description: the answer is created;
 * 4 the connection is up: the ring tone stops and the call timer starts.
 * After 2 and 3 the remote description is set, so queued ICE candidates are added.
 */
class CallEventAction(private val activity: IncomingCallActivity, private val kind: Int) : Runnable {

    override fun run() {
        if (activity.released) return
        when (kind) {
            0 -> createCall()
            1 -> sendAnswer()
            2 -> {
                activity.remoteDescriptionSet = true
                activity.flushIceCandidates()
            }
            3 -> {
                activity.remoteDescriptionSet = true
                activity.flushIceCandidates()
                activity.peerConnection?.createAnswer(
                    SdpObserverAdapter(1, SdpResultAction(activity, 1), activity),
                    MediaConstraints()
                )
            }
            else -> {
                activity.stopRingTone()
                // The timer is started once; it counts until the screen is released.
                if (activity.callTimer == 0L) {
                    activity.mainHandler.removeCallbacks(activity.callTimerTask)
                    activity.mainHandler.post(activity.callTimerTask)
                }
                activity.startMessageSync()
            }
        }
    }

    private fun createCall() {
        val offer = activity.peerConnection?.localDescription?.description ?: return
        val request = CallCreateRequest(
            calleeId = activity.intent.getLongExtra("callee_id", 0L),
            roomId = activity.intent.getStringExtra("room_id").orEmpty(),
            type = activity.getCallType(),
            offer = offer,
            callerKey = CallCrypto.publicKey(activity.keyPair),
        )
        activity.lifecycleScope.launch {
            activity.repository.createCall(request)
                .onSuccess { response ->
                    activity.callId = response.callId
                    // Hung up while the call was being created: end it on the server as well.
                    if (activity.released) {
                        activity.repository.endCall(response.callId, "cancelled")
                    } else {
                        activity.startPolling()
                    }
                }
                .onFailure { error ->
                    error.message?.let(activity::showMessage)
                    activity.reportError("connect_failed")
                }
        }
    }

    private fun sendAnswer() {
        val answer = activity.peerConnection?.localDescription?.description ?: return
        val callId = activity.callId
        activity.lifecycleScope.launch {
            activity.repository.answerCall(callId, CallAnswerRequest(answer, CallCrypto.publicKey(activity.keyPair)))
                .onFailure { error ->
                    error.message?.let(activity::showMessage)
                    activity.reportError("connect_failed")
                }
        }
    }
}
