/*
 * A Runnable that holds the chat activity and an integer code, and when run performs the single
 * activity operation that code selects: UI refreshes, layout tweaks, pin loading, starting or
 * stopping recording, reloading or pruning messages, and a scrolling marquee for the
 * pinned-message bar. The task itself keeps no state; every flag it reads or sets, such as
 * pendingPin, recordingRequested, pinAnimator or pendingReload, lives on the activity and is
 * shared with the activity's own code. Since most branches touch views, it must run on the UI
 * thread.
 */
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
 * Codes 0 through 13 each pick a branch; any other value falls through to the same stop-and-send
 * behaviour as 13.
 */
class ChatActionTask(
    val activity: ChatActivity,
    val action: Int,
) : Runnable {
    override fun run() {
    when (action) {
            0 -> {
                activity.refreshUi(true)
            }

            1 -> {
                activity.audioRecordView.apply {
                    // The button is sized to 64dp in pixels; at density 2.0 that is 128 px, with
                    // 40 px padding and a 16 px downward shift.
                    val origSize = (activity.resources.displayMetrics.density * 64f).toInt()
                    val micButton = binding.recordIb
                    val lp = micButton.layoutParams
                    lp.width = origSize
                    lp.height = origSize
                    // The params are assigned back because setLayoutParams requests a new layout,
                    // which changing the fields alone does not.
                    micButton.layoutParams = lp
                    val padding = (activity.resources.displayMetrics.density * 20f).toInt()
                    micButton.setPadding(padding, padding, padding, padding)
                    micButton.translationY = activity.resources.displayMetrics.density * 8f
                }
            }

            2 -> run {
                activity.typingBar?.visibility = View.GONE
            }

            3 -> run {
                // Only load a pin that differs from the one already shown
                val pin = activity.pendingPin
                if (pin != null) {
                    // The pending pin is cleared before the comparison, so a pin equal to the
                    // current one is consumed and dropped.
                    activity.pendingPin = null
                    if (pin != activity.currentPin) {
                        activity.currentPin = pin
                        // loadPin runs in lifecycleScope, so it is cancelled if the activity is
                        // destroyed first.
                        activity.lifecycleScope.launch {
                            activity.loadPin(pin, false)
                        }
                    }
                }
            }

            4 -> run {
            activity.isHolding = true
            val holdView = activity.recordButton
            holdView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

            val audioGranted = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            // This is true only in video mode when the camera permission is missing; in audio mode
            // the camera is never checked.
            val videoDenied = activity.videoMode && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED

            // Recording starts only with audio granted, and with camera granted in video
            // mode. Otherwise it asks for the permissions and stops here; recordingRequested
            // records that a start was asked for.
            if (!audioGranted || videoDenied) {
                activity.recordingRequested = true
                if (activity.videoMode) {
                    activity.multiplePermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO
                        )
                    )
                } else {
                    activity.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
                // Because run is inline, this return leaves the whole task, not just the branch.
                return
            }

            if (!activity.videoMode) {
                activity.startAudioRecording()
            } else if (activity.hasFrontCamera &&
                activity.recorder == null &&
                !activity.isVideoRecording
            ) {
                activity.resetVideoState()
                activity.bindCamera()
                activity.isVideoRecording = true
                activity.isCancelled = false
                activity.videoRecordingOverlay.apply {
                    visibility = View.VISIBLE
                    alpha = 1f
                    bringToFront()
                    requestLayout()
                    invalidate()
                }
                activity.videoRecordTime.text = "● 0:00"
                activity.videoRecordHint.text = "正在启动相机…"
                activity.videoRecordHint.setTextColor(activity.getColor(R.color.wx_subtext))
                val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
                // Posting defers the camera preview until the preview view has processed its
                // pending layout.
                activity.videoPreview.post {
                    activity.startCameraPreview(cameraProviderFuture)
                }
            }
        }

            5 -> run {
                activity.finish()
            }

            6 -> run {
                activity.adapter.replaceAllMessages(emptyList())
                activity.loadMessages(false, false)
            }

            7 -> run {
                activity.loadRoomProfile()
                activity.sendText("")
            }

            8 -> run {
                // Walk the list backwards so removals keep the remaining indices valid
                for (index in activity.adapter.messages.size - 1 downTo 0) {
                    // getOrNull returns null if the index has gone out of range, so that slot is
                    // skipped.
                    val eventId = activity.adapter.messages.getOrNull(index)?.eventId
                    if (eventId != null) {
                        if (activity.repository.isEventRemoved(activity.roomId, eventId)) {
                            activity.adapter.removeMessage(eventId)
                        }
                    }
                }
                // A reload is skipped while one is already running.
                if (!activity.isLoadingMessages) {
                    activity.loadMessages(false, true)
                }
            }

            9 -> run {
                activity.sendText("")
            }

            10 -> run {
                if (activity.isVisibleState && !activity.isFinishing && !activity.isDestroyed) {
                    activity.refreshPins()
                }
            }

            11 -> run {
                // Any earlier marquee is stopped and the scroll reset, so repeated runs never
                // stack animations.
                activity.pinAnimator?.cancel()
                activity.pinnedMessagesBar.scrollX = 0
                val label = activity.pinnedMessagesBar.text
                    ?.toString()
                    ?.takeIf { it.isNotBlank() }
                    ?: return

                // A width of zero or less means the bar is not laid out yet, so there is nothing
                // to measure against.
                if (activity.pinnedMessagesBar.width <= 0) return

                val needed = activity.pinnedMessagesBar.paint
                    .measureText(label)
                    .minus(activity.pinnedMessagesBar.width)
                    .toInt()
                // Overflows of 8 px or less are left unscrolled.
                if (needed <= 8) return

                val overflowDp = needed.toFloat() / activity.resources.displayMetrics.density
                // The scroll covers 10dp per second, clamped to 10–60 s; 200 px at density 2 is
                // 100dp, giving 10,000 ms, and 900dp gives 90 s, clamped to 60,000 ms.
                val animDuration = ((overflowDp / 10f) * 1000f)
                    .toLong()
                    .coerceIn(10_000L, 60_000L)

                // The bar scrolls to its overflow and back without end after a 900 ms delay;
                // keeping the animator lets the next run cancel it.
                activity.pinAnimator = ObjectAnimator.ofInt(activity.pinnedMessagesBar, "scrollX", 0, needed)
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
                if (!activity.isFinishing && !activity.isDestroyed && !activity.isLoadingMessages &&
                    activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                ) {
                    activity.loadMessages(false, true)
                } else {
                    // When a reload cannot run now, the flag records that one is owed.
                    activity.pendingReload = true
                }
            }

            13 -> run {
                activity.stopRecordingAndSend()
            }

            else -> run {
                // Unknown codes stop recording and send, the same as code 13.
                activity.stopRecordingAndSend()
            }
        }
    }
}
