/*
 * Downloads an image over HTTP and stores it in the shared gallery through MediaStore. saveImage
 * checks the storage permission on Android 9 and lower, then toasts and launches a save task on a
 * process-wide main-thread scope. saveImageBlocking does the blocking network and file work and
 * throws with a user-facing message on any failure.
 */
package app.chat.ui

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ImageSaver {

    /**
     * SupervisorJob keeps one failed save from cancelling the others, and the scope is never
     * cancelled, so saves outlive any screen.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun saveImage(context: Context, imageUrl: String) {
        // Android 10 and later can insert into MediaStore without this permission, so only P and
        // below need it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            val activity = context as? Activity
            if (activity != null) {
                // The save is dropped rather than resumed after the grant, which is why the toast
                // asks the user to save again.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2048)
                Toast.makeText(context, "请允许存储权限后再次保存", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "请在系统设置中允许存储权限", Toast.LENGTH_SHORT).show()
            }
            return
        }
        Toast.makeText(context, "正在保存图片…", Toast.LENGTH_SHORT).show()
        scope.launch {
            SaveImageTask(context, imageUrl)()
        }
    }

    fun saveImageBlocking(context: Context, imageUrl: String) {
        val connection = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = true
            setRequestProperty("X-IM-Client-Type", "ANDROID")
        }
        try {
            if (connection.responseCode !in 200..299) {
                error("图片下载失败（${connection.responseCode}）")
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) {
                error("图片内容为空")
            }
            // Parameters after the type are cut off, so "image/png; charset=x" becomes
            // "image/png".
            val contentType = connection.contentType?.substringBefore(';')
            // Fall back to the URL's file extension when the server sends no image type
            val mimeType = contentType?.takeIf { it.startsWith("image/") }
                ?: when {
                    // The query string is stripped before the extension check, so "a.png?x=1"
                    // still maps to image/png, and the match is case-sensitive.
                    imageUrl.substringBefore('?').endsWith(".png") -> "image/png"
                    imageUrl.substringBefore('?').endsWith(".gif") -> "image/gif"
                    imageUrl.substringBefore('?').endsWith(".webp") -> "image/webp"
                    else -> "image/jpeg"
                }
            // Any MIME type not listed here, including an unlisted image type sent by the server,
            // is saved with a jpg extension.
            val extension = when (mimeType) {
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "IM-${System.currentTimeMillis()}.$extension")
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        "${Environment.DIRECTORY_PICTURES}/即时通讯"
                    )
                    // IS_PENDING hides the entry from other apps until the bytes are written and
                    // the flag is cleared below.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("无法创建相册文件")
            try {
                // A null stream is turned into an error so that the catch below deletes the new
                // entry.
                resolver.openOutputStream(uri)?.use { output -> output.write(bytes) }
                    ?: error("无法写入图片")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(uri, values, null, null)
                }
            } catch (error: Throwable) {
                // Remove the half-written gallery entry
                resolver.delete(uri, null, null)
                throw error
            }
        } finally {
            // Runs on both success and failure, including after the gallery cleanup rethrows.
            connection.disconnect()
        }
    }
}
