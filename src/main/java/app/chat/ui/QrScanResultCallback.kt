package app.chat.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import task.ActivityRunnable

/**
 * Results of the QR screen's two launchers. Kind 0: the picked image (Uri?) is decoded and, when a
 * code is found, returned as the result. Kind 1: the camera permission (Boolean); granted binds
 * the camera preview, refused leaves only the image picker.
 */
class QrScanResultCallback<O>(val activity: QrScanActivity, val kind: Int) : ActivityResultCallback<O> {

    override fun onActivityResult(result: O) {
        when (kind) {
            0 -> {
                activity.pickingImage = false
                val uri = result as Uri? ?: return
                val text = runCatching { QrScanActivity.decodeQrFromUri(activity, uri) }.getOrNull()
                if (text.isNullOrBlank()) {
                    Toast.makeText(activity, "未识别到二维码", Toast.LENGTH_SHORT).show()
                } else {
                    activity.finishWithResult(text)
                }
            }
            else -> {
                if (result as Boolean) {
                    val previewView = activity.findViewById<PreviewView>(R.id.previewView)
                    val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
                    cameraProviderFuture.addListener(ActivityRunnable(cameraProviderFuture, activity, previewView, 29), ContextCompat.getMainExecutor(activity))
                } else {
                    Toast.makeText(activity, "未获得相机权限，可从相册选择二维码图片", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
