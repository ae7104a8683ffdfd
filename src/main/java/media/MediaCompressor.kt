package media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException

/**
 * Prepares a picked file for upload in the app's cache folder. Images ("m.image") are scaled down
 * to at most [MAX_SIDE] pixels on the longer side and saved as JPEG; any other type is copied as it
 * is. The caller deletes the returned file when done. Runs blocking I/O: call it off the main thread.
 */
object MediaCompressor {
    const val MAX_SIDE = 1600
    const val JPEG_QUALITY = 85

    @JvmStatic
    fun compress(type: String, context: Context, uri: Uri): File {
        val resolver = context.contentResolver
        if (type != "m.image") {
            val copy = File.createTempFile("upload_", ".bin", context.cacheDir)
            (resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { input ->
                copy.outputStream().use { input.copyTo(it) }
            }
            return copy
        }
        // First pass reads only the size, to pick a power-of-two sample size for the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = (resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: throw IllegalArgumentException("无法读取图片")
        val longer = maxOf(decoded.width, decoded.height)
        val bitmap = if (longer > MAX_SIDE) {
            val scale = MAX_SIDE.toFloat() / longer
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
        } else {
            decoded
        }
        val file = File.createTempFile("upload_", ".jpg", context.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        if (bitmap !== decoded) bitmap.recycle()
        decoded.recycle()
        return file
    }
}
