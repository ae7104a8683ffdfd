package app.chat.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch

/**
 * Runs one UI step picked by the action code. Any code not listed falls through to
 * stopRecordingAndSend, the same as 13.
 */
class ChatActionTask(
    val activity: ChatActivity,
    val action: Int,
) : Runnable {
    override fun run() {
        val a = activity
        val action = action
    when (action) {
            0 -> {
                a.refreshUi(true)
            }

            1 -> {
                a.audioRecordView.apply {
                    // Sizes the mic button in dp. At density 2.0 this is 128 px square with 40 px
                    // padding, shifted down 16 px.
                    val origSize = (a.resources.displayMetrics.density * 64f).toInt()
                    val micButton = binding.recordIb
                    val lp = micButton.layoutParams
                    lp.width = origSize
                    lp.height = origSize
                    micButton.layoutParams = lp
                    val padding = (a.resources.displayMetrics.density * 20f).toInt()
                    micButton.setPadding(padding, padding, padding, padding)
                    micButton.translationY = a.resources.displayMetrics.density * 8f
                }
            }

            2 -> run {
                a.typingBar?.visibility = View.GONE
            }

            3 -> run {
                // Only load a pin that differs from the one already shown
                val pin = a.pendingPin
                if (pin != null) {
                    // The pending pin is consumed even when it equals the current one, so each
                    // request is handled once.
                    a.pendingPin = null
                    if (pin != a.currentPin) {
                        a.currentPin = pin
                        a.lifecycleScope.launch {
                            a.loadPin(pin, false)
                        }
                    }
                }
            }

            4 -> run {
            a.isHolding = true
            val holdView = a.recordButton
            holdView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

            val audioGranted = ContextCompat.checkSelfPermission(
                a,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            val videoDenied = a.videoMode && ContextCompat.checkSelfPermission(
                a,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED

            // Recording starts only with audio granted, and with camera granted in video
            // mode. Otherwise it asks for the permissions and stops here; recordingRequested
            // records that a start was asked for.
            if (!audioGranted || videoDenied) {
                a.recordingRequested = true
                if (a.videoMode) {
                    a.multiplePermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO
                        )
                    )
                } else {
                    a.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
                return
            }

            // The video path runs only when no recorder exists and nothing is recording yet. A
            // repeated hold therefore does not rebind the camera.
            if (!a.videoMode) {
                a.startAudioRecording()
            } else if (a.hasFrontCamera &&
                a.recorder == null &&
                !a.isVideoRecording
            ) {
                a.resetVideoState()
                a.bindCamera()
                a.isVideoRecording = true
                a.isCancelled = false
                a.videoRecordingOverlay.apply {
                    visibility = View.VISIBLE
                    alpha = 1f
                    bringToFront()
                    requestLayout()
                    invalidate()
                }
                a.videoRecordTime.text = "● 0:00"
                a.videoRecordHint.text = "正在启动相机…"
                a.videoRecordHint.setTextColor(a.getColor(R.color.wx_subtext))
                val cameraProviderFuture = ProcessCameraProvider.getInstance(a)
                // Posting runs the preview start on a later pass of the UI thread, after the
                // overlay layout requested above.
                a.videoPreview.post {
                    a.startCameraPreview(cameraProviderFuture)
                }
            }
        }

            5 -> run {
                a.finish()
            }

            6 -> run {
                a.adapter.setMessages(emptyList())
                a.loadMessages(false, false)
            }

            7 -> run {
                a.reloadRoomProfile()
                a.sendText("")
            }

            8 -> run {
                // Walk the list backwards so removals keep the remaining indices valid
                for (index in a.adapter.messages.size - 1 downTo 0) {
                    val eventId = a.adapter.messages.getOrNull(index)?.eventId
                    if (eventId != null) {
                        if (a.repository.isRedacted(a.roomId, eventId)) {
                            a.adapter.removeByEventId(eventId)
                        }
                    }
                }
                // This avoids starting a second load while one is running.
                if (!a.isLoadingMessages) {
                    a.loadMessages(false, true)
                }
            }

            9 -> run {
                a.sendText("")
            }

            10 -> run {
                if (a.isVisibleState && !a.isFinishing && !a.isDestroyed) {
                    a.refreshPins()
                }
            }

            11 -> run {
                // The previous animator is cancelled and the scroll is reset first. The reset
                // holds even when an early return below skips the new animation.
                a.pinAnimator?.cancel()
                a.pinnedMessagesBar.scrollX = 0
                val label = a.pinnedMessagesBar.text
                    ?.toString()
                    ?.takeIf { it.isNotBlank() }
                    ?: return

                // A width of zero or less means the bar is not laid out yet, so there is nothing
                // to measure against.
                if (a.pinnedMessagesBar.width <= 0) return

                val needed = a.pinnedMessagesBar.paint
                    .measureText(label)
                    .minus(a.pinnedMessagesBar.width)
                    .toInt()
                // needed is the text overflow in px. An overflow of 8 px or less is not scrolled.
                if (needed <= 8) return

                // The scroll moves at 10 dp per second, clamped to 10–60 s. At density 3, an
                // overflow of 600 px is 200 dp, giving 20 000 ms; 90 px gives 3000 ms, clamped to
                // 10 000 ms.
                val overflowDp = needed.toFloat() / a.resources.displayMetrics.density
                val animDuration = ((overflowDp / 10f) * 1000f)
                    .toLong()
                    .coerceIn(10_000L, 60_000L)

                a.pinAnimator = ObjectAnimator.ofInt(a.pinnedMessagesBar, "scrollX", 0, needed)
                    .apply {
                        duration = animDuration
                        interpolator = LinearInterpolator()
                        repeatMode = ValueAnimator.REVERSE
                        repeatCount = ValueAnimator.INFINITE
                        startDelay = 900L
                        start()
                    }
            }

            12 -> run {
                if (!a.isFinishing && !a.isDestroyed && !a.isLoadingMessages &&
                    a.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                ) {
                    a.loadMessages(false, true)
                } else {
                    // When the screen cannot reload now, the reload is remembered in
                    // pendingReload.
                    a.pendingReload = true
                }
            }

            13 -> run {
                a.stopRecordingAndSend()
            }

            else -> run {
                a.stopRecordingAndSend()
            }
        }
    }
}
