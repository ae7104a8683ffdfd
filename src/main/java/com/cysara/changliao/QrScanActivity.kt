/*
 * Scans a QR code from live camera frames or from a picked image and returns the decoded text to
 * the caller as the "qr_text" extra with RESULT_OK. onCreate starts camera setup through
 * ProcessCameraProvider when the CAMERA permission is already granted, and otherwise requests it
 * through cameraPermissionLauncher. Results of the image picker and the permission request go to
 * QrScanResultCallback instances. decodeQrFromFrame works on the first plane of a camera frame,
 * and decodeQrFromUri decodes a bitmap from a content URI; both return null when nothing decodes.
 * finishWithResult delivers at most one result per activity, even if several decodes succeed.
 */
package com.cysara.changliao

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.clicks.ClickHandler
import base.BaseActivity
import app.chat.ui.QrScanResultCallback
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.FileNotFoundException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import task.ActivityRunnable

class QrScanActivity : BaseActivity() {
    var pickingImage = false

    /**
     * Registered in a field initializer, so it is registered before the activity reaches STARTED,
     * as AndroidX requires.
     */
    val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent(), QrScanResultCallback(this, 0))

    /**
     * Flips from false to true on the first delivered result and is never reset.
     */
    val resultDelivered = AtomicBoolean(false)

    /**
     * A single worker thread, so tasks submitted here run one at a time; it is shut down in
     * onDestroy.
     */
    val analysisExecutor = Executors.newSingleThreadExecutor()

    val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), QrScanResultCallback(this, 1))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)
        findViewById<Button>(R.id.btnPickImage).setOnClickListener(ClickHandler(14, this))
        // With permission, camera setup starts and the return skips the request; without it, setup
        // waits on the permission result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val previewView = findViewById<PreviewView>(R.id.previewView)
            val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
            // The listener runs on the main thread once the provider future completes.
            cameraProviderFuture.addListener(ActivityRunnable(cameraProviderFuture, this, previewView, 29), ContextCompat.getMainExecutor(this))
            return
        }
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    override fun onDestroy() {
        // shutdown lets queued tasks finish but rejects new ones, so nothing new runs after the
        // activity goes away.
        analysisExecutor.shutdown()
        super.onDestroy()
    }

    fun finishWithResult(text: String) {
        // compareAndSet lets exactly one caller pass even when several threads call at once; later
        // calls and calls during finishing return without touching the result.
        if (isFinishing || !resultDelivered.compareAndSet(false, true)) return
        setResult(RESULT_OK, Intent().putExtra("qr_text", text))
        finish()
    }

    companion object {
        @JvmStatic
        fun decodeQrFromFrame(frame: ImageProxy): String? {
            // For a YUV frame the first plane holds luminance; a frame without planes yields null.
            val plane = frame.planes.firstOrNull() ?: return null
            // duplicate gives an independent position over the same bytes, so rewinding does not
            // disturb the frame's own buffer.
            val buffer = plane.buffer.duplicate()
            buffer.rewind()
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            val width = frame.width
            val height = frame.height
            // Copy the luminance plane into a tightly packed array
            val data = ByteArray(width * height)
            for (row in 0 until height) for (col in 0 until width) {
                // Strides are honoured: with width 4, rowStride 8 and pixelStride 1, pixel (row 2,
                // col 3) is read at 2*8+3=19 and written to 2*4+3=11; indexes past the limit
                // become 0.
                val idx = row * rowStride + col * pixelStride
                data[row * width + col] = if (idx < buffer.limit()) buffer[idx] else 0
            }
            val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            return try {
                // Any exception, including a failed search, becomes null so the caller simply
                // tries the next frame.
                MultiFormatReader().apply { setHints(null) }.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
            } catch (e: Exception) { null }
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun decodeQrFromUri(context: QrScanActivity, uri: Uri): String? {
            // The first pass reads only the dimensions, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // A null stream or an undecodable image leaves the size at zero or below, which yields
            // null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            // Downsample until the longer side is at most 2048 px
            var sampleSize = 1
            // Example: 5000x3000 gives 5000/1, then 5000/2=2500, both above 2048, then
            // 5000/4=1250, so sampleSize is 4 and the bitmap is about 1250x750.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 2048) sampleSize *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // A second stream is opened because the first was consumed and closed by use.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
            return try {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                // Try the image as is, then with inverted luminance
                listOf(source, InvertedLuminanceSource(source)).firstNotNullOfOrNull { luminance ->
                    runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(luminance)), mapOf(DecodeHintType.TRY_HARDER to true)).text }
                        .getOrNull()?.takeIf { it.isNotBlank() }
                }
            } finally { bitmap.recycle() }
        }
    }
}
