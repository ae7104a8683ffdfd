package task

import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import app.chat.ui.ChatActionTask
import app.model.PinsEventPayload
import app.model.ReceiptEventPayload
import app.model.RoomEventPayload
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.QrScanActivity
import com.google.common.util.concurrent.ListenableFuture

/**
 * One runnable class for several screens; kind selects the work and the types of the fields.
 * 14–16 apply a stream event to the open chat, 25 binds the attachment sheet's camera tile and 29
 * binds the QR scanner's camera with frame decoding.
 */
class ActivityRunnable private constructor(
    @JvmField val kind: Int,
    @JvmField val activity: Any?,
    @JvmField val future: ListenableFuture<ProcessCameraProvider>?,
    @JvmField val previewView: PreviewView?,
    @JvmField val payload: Any?,
) : Runnable {

    /** Kind 25: the chat's camera tile, run when the camera provider is ready. */
    constructor(activity: ChatActivity, future: ListenableFuture<ProcessCameraProvider>, previewView: PreviewView, kind: Int) :
        this(kind, activity, future, previewView, null)

    /** Kind 29: the QR scanner's preview and frame analysis. */
    constructor(future: ListenableFuture<ProcessCameraProvider>, activity: QrScanActivity, previewView: PreviewView, kind: Int) :
        this(kind, activity, future, previewView, null)

    /** Kinds 14–16: a chat stream event, applied on the UI thread. */
    constructor(kind: Int, activity: ChatActivity, payload: Any?) : this(kind, activity, null, null, payload)

    override fun run() {
        when (kind) {
            14 -> {
                // message_deleted: the row goes; a deleted pinned message also leaves the pin bar.
                val chat = activity as ChatActivity
                val event = payload as RoomEventPayload
                if (event.eventId.isBlank()) return
                chat.adapter.removeMessage(event.eventId)
                if (chat.pins.any { it.eventId == event.eventId }) chat.refreshPins()
            }
            15 -> {
                // receipt: my messages up to the read one show as read.
                val chat = activity as ChatActivity
                val receipt = payload as ReceiptEventPayload
                val adapter = chat.adapter
                val upTo = adapter.indexOfEvent(receipt.eventId)
                if (upTo < 0) return
                for (index in 0..upTo) {
                    val message = adapter.messages[index]
                    val mine = message.sender == adapter.currentUserId || message.sender == adapter.currentUserName
                    if (mine && message.receiptStatus != "read") {
                        adapter.messages[index] = message.copy(receiptStatus = "read")
                        adapter.notifyItemChanged(index)
                    }
                }
            }
            16 -> {
                // message_pins: the pins are fetched again.
                val chat = activity as ChatActivity
                if ((payload as PinsEventPayload).roomId == chat.roomId) chat.messageRecyclerView.post(ChatActionTask(chat, 10))
            }
            25 -> {
                val chat = activity as ChatActivity
                val view = previewView ?: return
                // The sheet may have closed while the provider was starting.
                if (chat.attachmentSheet.visibility != View.VISIBLE || chat.isFinishing || chat.isDestroyed) return
                val provider = runCatching { future!!.get() }.getOrNull() ?: return
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(view.surfaceProvider)
                runCatching {
                    provider.unbindAll()
                    provider.bindToLifecycle(chat, CameraSelector.DEFAULT_BACK_CAMERA, preview)
                }
            }
            29 -> {
                val scanner = activity as QrScanActivity
                val view = previewView ?: return
                val provider = runCatching { future!!.get() }.getOrNull() ?: return
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(view.surfaceProvider)
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(scanner.analysisExecutor) { frame ->
                    // Each frame is closed after decoding so the next one can arrive.
                    val text = try {
                        QrScanActivity.decodeQrFromFrame(frame)
                    } finally {
                        frame.close()
                    }
                    if (!text.isNullOrBlank()) scanner.runOnUiThread { scanner.finishWithResult(text) }
                }
                runCatching {
                    provider.unbindAll()
                    provider.bindToLifecycle(scanner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }
            }
        }
    }
}
