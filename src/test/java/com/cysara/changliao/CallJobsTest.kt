/*
 * Tests one-to-one calls with the app on one side and the other party played through
 * LocalBackend.api requests to the server's call endpoints. Before each test the backend starts,
 * audio and camera permissions are granted and a back and a front camera are registered. Outgoing
 * calls start from a chat toolbar item; incoming ones start from a call Bob posts, which the app
 * turns into IncomingCallActivity. Assertions read the server's call record and each user's event
 * log while holding the store's lock. They wait for screen fields such as callId, callTimer or
 * isFinishing to change before checking.
 */
package com.cysara.changliao

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.notify.EventBus
import com.google.android.material.appbar.MaterialToolbar
import crypto.CallCrypto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.SurfaceViewRenderer

/** 1:1 calls: one side through the app, the other through the server API as its own device would. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    /**
     * A getter, so the application context is looked up on each use.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so LocalBackend.server is never read at construction,
     * before backend() has started it.
     */
    private val store get() = LocalBackend.server.store
    /**
     * JUnit makes a new instance per test, so each test gets fresh caller keys, used when Bob
     * places a call through the API.
     */
    private val callerKeys = CallCrypto.generateKeyPair()

    @Before
    fun backend() {
        LocalBackend.start()
        // Granted up front so the call screens' permission checks pass for both audio and video
        // calls.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // A back and a front camera (video calls start on the front one).
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        // Camera "0" faces back and "1" faces front; LENS_FACING is the only characteristic set on
        // either.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, characteristics)
        }
    }

    @After
    fun end() = LocalBackend.finish()

    /** A description as another device's engine writes it: audio, and video for a video call. */
    private fun sdp(type: String) = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=fingerprint:sha-256 AB:CD\r\na=mid:0\r\na=sendrecv\r\n" +
        (if (type == "video") "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n" else "")

    /**
     * Copies the call's map under the store lock so the test reads a snapshot; !! fails the test
     * on an unknown call id.
     */
    private fun call(id: String) = synchronized(store) { store.calls[id]!!.toMap() }

    private fun events(user: String, name: String) = synchronized(store) { store.findUser(user)!!.events.filter { it.name == name }.map { it.data } }

    /**
     * Posts as the given user a host candidate on mid "0", line index 0, which matches the audio
     * section that sdp() writes first.
     */
    private fun candidate(user: String, callId: String) = LocalBackend.api(user, "POST", "api/calls/$callId/candidates",
        mapOf("sdpMid" to "0", "sdpMLineIndex" to 0, "candidate" to "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"))

    /** The chat's voice (1) or video (2) item opens the caller's screen, which creates the call. */
    private fun placeCall(chat: ChatActivity, item: Int): IncomingCallActivity {
        val toolbar = chat.findViewById<MaterialToolbar>(R.id.chatToolbar)
        // The item may not be shown yet, so the test waits for it before triggering it through
        // performIdentifierAction.
        LocalBackend.waitFor { toolbar.menu.findItem(item).isVisible }
        toolbar.menu.performIdentifierAction(item, 0)
        val screen = LocalBackend.launch<IncomingCallActivity>(LocalBackend.nextStarted(chat))
        // A non-blank callId means the server has created the call.
        LocalBackend.waitFor { screen.callId.isNotBlank() }
        return screen
    }

    /** [caller] calls through the API; the callee's app turns the call_offer event into its call screen. */
    private fun incoming(caller: String, room: String, type: String): IncomingCallActivity {
        LocalBackend.api(caller, "POST", "api/calls", mapOf("roomId" to room, "type" to type, "offer" to sdp(type), "callerKey" to CallCrypto.publicKey(callerKeys)))
        var intent: Intent? = null
        // nextStartedActivity takes the intent off Robolectric's queue, so also keeps it in the
        // same step that tests it.
        LocalBackend.waitFor { shadowOf(app).nextStartedActivity.also { intent = it } != null }
        return LocalBackend.launch(intent!!)
    }

    /** A new user signed in through the app; Bob (through the API) and the room he calls them in. */
    private fun signedInCallee(name: String): Pair<String, String> {
        val me = LocalBackend.newUser(name)
        val bob = LocalBackend.newUser("bob", "Bob")
        val room = LocalBackend.dm(bob, me)
        LocalBackend.saveLogin(me, "pw")
        return bob to room
    }

    private fun accept(screen: IncomingCallActivity) {
        screen.findViewById<View>(R.id.acceptButton).performClick()
        // Accepting counts as done only once the server's record holds an answer.
        LocalBackend.waitFor { call(screen.callId)["answer"] != null }
    }

    private fun openChat(me: String, peer: String): ChatActivity {
        val room = LocalBackend.dm(me, peer)
        LocalBackend.saveLogin(me, "pw")
        return LocalBackend.launch(ChatActivity.createIntent(app, room, peer, 0, null))
    }

    @Test
    fun placeCallRingsBackThenCancelsOrGoesUnanswered() {
        val bob = LocalBackend.newUser("bob", "Bob")
        val chat = openChat(LocalBackend.newUser("amy"), bob)
        val screen = placeCall(chat, 1)
        val placed = call(screen.callId)
        assertEquals("audio", placed["type"])
        assertEquals(screen.peerConnection!!.localDescription.description, placed["offer"])
        assertEquals(CallCrypto.publicKey(screen.keyPair), placed["callerKey"])
        // Bob's newest call_offer event names this call, so the callee was notified.
        assertEquals(screen.callId, events(bob, "call_offer").last()["callId"])
        assertNotNull(screen.ringTone)
        // The caller's screen rings back but hides the accept button.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.acceptButton).visibility)

        screen.findViewById<View>(R.id.cancelRing).performClick()
        LocalBackend.waitFor { screen.isFinishing }
        assertEquals("cancelled", call(screen.callId)["reason"])
        assertEquals("cancelled", events(bob, "call_ended").last()["reason"])

        // A video call nobody answers ends when its ring time has run out.
        val video = placeCall(chat, 2)
        assertEquals("video", call(video.callId)["type"])
        // Setting ringUntil to 0 under the lock makes the ring time already over, so the no-answer
        // ending comes without a real wait.
        synchronized(store) { store.calls[video.callId]!!["ringUntil"] = 0L }
        LocalBackend.waitFor { video.isFinishing }
        assertEquals("no_answer", events(bob, "call_ended").last()["reason"])
    }

    @Test
    fun receiveCallRejectOrAcceptWhileAnotherDeviceRings() {
        val (bob, room) = signedInCallee("ivy")

        val ringing = incoming(bob, room, "audio")
        assertEquals("Bob", ringing.findViewById<TextView>(R.id.nameView).text.toString())
        // The fallback avatar shows the first letter of the display name: "Bob" gives "B".
        assertEquals("B", ringing.findViewById<TextView>(R.id.avatarFallback).text.toString())
        assertNotNull(ringing.ringTone)
        ringing.findViewById<View>(R.id.rejectButton).performClick()
        LocalBackend.waitFor { ringing.isFinishing }
        assertEquals("rejected", events(bob, "call_ended").last()["reason"])

        val screen = incoming(bob, room, "audio")
        // A second screen built from a copy of the same intent plays the callee's other device;
        // once the first answers, it must close.
        val otherDevice = LocalBackend.launch<IncomingCallActivity>(Intent(screen.intent))
        accept(screen)
        val answered = call(screen.callId)
        assertEquals(CallCrypto.publicKey(screen.keyPair), answered["calleeKey"])
        // The answer stored on the call is the one relayed to Bob as call_answer.
        assertEquals(answered["answer"], events(bob, "call_answer").last()["answer"])
        LocalBackend.waitFor { otherDevice.isFinishing }
        // The callee's host candidate reaches the caller; the caller's connects the callee.
        LocalBackend.waitFor { events(bob, "call_candidate").any { it["callId"] == screen.callId } }
        candidate(bob, screen.callId)
        // Candidates flow both ways; callTimer rising above 0 marks the call as connected.
        LocalBackend.waitFor { screen.callTimer > 0 }
        // Under ten seconds in, the status reads as minutes and seconds, e.g. "00:03".
        assertTrue(screen.findViewById<TextView>(R.id.callStatus).text.matches(Regex("00:0\\d")))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun inCallControlsThenHangUpAndSync() {
        val (bob, room) = signedInCallee("una")
        val screen = incoming(bob, room, "video")
        accept(screen)
        candidate(bob, screen.callId)
        LocalBackend.waitFor { screen.callTimer > 0 }

        val mute = screen.findViewById<View>(R.id.muteBtn)
        mute.performClick()
        assertTrue(mute.isSelected)
        // Mute both selects the button and disables the local audio track.
        assertFalse(screen.audioTrack!!.enabled())
        // A video call starts on the speaker.
        val speaker = screen.findViewById<View>(R.id.speakerBtn)
        // A video call starts with the speaker on, and one click switches the tint to the off
        // colour.
        assertEquals(app.getColor(R.color.call_speaker_on), speaker.backgroundTintList!!.defaultColor)
        speaker.performClick()
        assertEquals(app.getColor(R.color.call_speaker_off), speaker.backgroundTintList!!.defaultColor)
        // Flipping from the front camera to the back one stops mirroring the local view.
        val local = screen.findViewById<SurfaceViewRenderer>(R.id.localVideo)
        // mirror is a private field of SurfaceViewRenderer, so it is read through reflection.
        val mirror = SurfaceViewRenderer::class.java.getDeclaredField("mirror").apply { isAccessible = true }
        assertTrue(mirror.getBoolean(local))
        screen.findViewById<View>(R.id.btnSwitchCamera).performClick()
        // Switching cameras is asynchronous, so the test waits for mirroring to stop.
        LocalBackend.waitFor { !mirror.getBoolean(local) }
        screen.findViewById<View>(R.id.btnChat).performClick()
        // -1 is MATCH_PARENT: after btnChat the local view fills the width, and a click on the
        // remote view then makes it full-width too.
        assertEquals(-1, local.layoutParams.width)
        screen.findViewById<View>(R.id.remoteVideo).performClick()
        assertEquals(-1, screen.findViewById<View>(R.id.remoteVideo).layoutParams.width)

        // AtomicBoolean makes the flag set by the listener visible to the waiting loop, whatever
        // thread EventBus calls it on.
        val synced = java.util.concurrent.atomic.AtomicBoolean()
        val listener: (String, String) -> Unit = { type, _ -> if (type == "messages_synced") synced.set(true) }
        // Registered before hanging up so the messages_synced event is not missed; removed
        // afterwards so it does not outlive the test.
        EventBus.addListener(listener)
        screen.findViewById<View>(R.id.cancelRing).performClick()
        LocalBackend.waitFor { screen.isFinishing && synced.get() }
        EventBus.removeListener(listener)
        assertEquals("hangup", events(bob, "call_ended").last()["reason"])
    }

    @Test
    fun keysAgreeAndAKeyThatFailsEndsTheCall() {
        val bob = LocalBackend.newUser("bob", "Bob")
        val chat = openChat(LocalBackend.newUser("eve"), bob)
        val screen = placeCall(chat, 1)
        val bobKeys = CallCrypto.generateKeyPair()
        // Bob answers through the API with a key pair of his own, as his device would.
        LocalBackend.api(bob, "POST", "api/calls/${screen.callId}/answer", mapOf("answer" to sdp("audio"), "calleeKey" to CallCrypto.publicKey(bobKeys)))
        candidate(bob, screen.callId)
        LocalBackend.waitFor { screen.callTimer > 0 }
        val placed = call(screen.callId)
        // Each side passes its own keys, the other's public key, the call id, then its own
        // description and the peer's; both sides must derive equal arrays.
        assertArrayEquals(
            CallCrypto.setupPeer(screen.keyPair, CallCrypto.publicKey(bobKeys), screen.callId, placed["offer"] as String, sdp("audio")),
            CallCrypto.setupPeer(bobKeys, placed["callerKey"] as String, screen.callId, sdp("audio"), placed["offer"] as String),
        )

        val second = placeCall(chat, 1)
        // The calleeKey is not a usable public key, so the caller's screen ends the call and the
        // server records key_exchange_failed.
        LocalBackend.api(bob, "POST", "api/calls/${second.callId}/answer", mapOf("answer" to sdp("audio"), "calleeKey" to "bm90IGEga2V5"))
        LocalBackend.waitFor { second.isFinishing }
        assertEquals("key_exchange_failed", call(second.callId)["reason"])
    }
}
