/*
 * Routes activity results and window insets to one of several screens, chosen by kind, and works
 * on target, which each branch casts to the type it expects. onActivityResult treats kinds 5 to 7
 * as a picked image Uri, kind 8 as a permission result, and any other kind as an ActivityResult
 * handed to a ResultHost. onApplyWindowInsets casts target to a MeetingWindow whatever the kind. A
 * target of the wrong type for the kind throws ClassCastException at the cast.
 */
package androidx.media3.exoplayer.trackselection

// App part of the class in SharedCallback.kt; that file keeps the library copies and is left
// out of the build.

import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.AddPayoutAccountActivity
import com.cysara.changliao.IdentityActivity
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.MeetingActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch
import pages.ResultHost
import app.chat.ui.MeetingWindow
import screens.PickedImageUploadTask

/**
 * Shared implementation of several callback interfaces; [kind] selects which body runs and
 * [target] is the object that body works on.
 */
public class SharedCallback(val kind: Int, val target: Any?) :
  ActivityResultCallback<Any?>,
  OnApplyWindowInsetsListener {
  override fun onActivityResult(o: Any?) {
    when (kind) {
      5 -> {
        val uri = o as Uri?
        AccountCenterActivity.INIT_TOKEN
        if (uri != null) {
          val activity = target as AccountCenterActivity
          // The upload runs in the activity's lifecycleScope, so it is cancelled if the activity
          // is destroyed first.
          activity.lifecycleScope.launch(block = PickedImageUploadTask(activity, uri, null))
        }
      }
      6 -> {
        val uri = o as Uri?
        if (uri == null) {
          AddPayoutAccountActivity.INIT_TOKEN
        } else {
          val activity = target as AddPayoutAccountActivity
          // The Uri is stored before the preview loads, so it is kept even if the image fails to
          // show.
          activity.payoutCodeUri = uri
          val imageView = activity.findViewById<ImageView>(R.id.payout_code_image)
          val fetcher = Coil.imageLoader(imageView.context)
          // Coil loads the picked image into the preview asynchronously; enqueue returns at once.
          val request = ImageRequest.Builder(imageView.context)
          request.data(uri)
          request.target(imageView)
          fetcher.enqueue(request.build())
          activity.findViewById<TextView>(R.id.payout_code_label)
            .setText("\u5df2\u9009\u62e9\u6536\u6b3e\u7801\uff0c\u53ef\u91cd\u65b0\u4e0a\u4f20")
        }
      }
      7 -> {
        val uri = o as Uri?
        if (uri != null) {
          val activity = target as IdentityActivity
          // Once the identity is submitted, a new pick is dropped so the images already sent stay
          // in place.
          if (!activity.isSubmitted) {
            // isPickingFront, set on the activity before the picker opens, decides which side's
            // Uri and preview this result fills.
            if (activity.isPickingFront) {
              activity.frontUri = uri
              val imageView = activity.findViewById<ImageView>(R.id.frontImage)
              val fetcher = Coil.imageLoader(imageView.context)
              val request = ImageRequest.Builder(imageView.context)
              request.data(uri)
              request.target(imageView)
              fetcher.enqueue(request.build())
              // Hiding the hint text leaves the picked image as the only content of that slot.
              activity.findViewById<View>(R.id.frontText).visibility = View.GONE
            } else {
              activity.backUri = uri
              val imageView = activity.findViewById<ImageView>(R.id.backImage)
              val fetcher = Coil.imageLoader(imageView.context)
              val request = ImageRequest.Builder(imageView.context)
              request.data(uri)
              request.target(imageView)
              fetcher.enqueue(request.build())
              activity.findViewById<View>(R.id.backText).visibility = View.GONE
            }
          }
        } else {
          IdentityActivity.INIT_TOKEN
        }
      }
      8 -> {
        val grants = o as Map<*, *>
        IncomingCallActivity.INIT_TOKEN
        val activity = target as IncomingCallActivity
        // Both permissions are read again from the activity, not from the result map. The camera
        // counts only for a video call, so an audio call passes with the microphone alone.
        val audioGranted = if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) 1 else 0
        val cameraReady = if (activity.getCallType() != "video" ||
          activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) 1 else 0
        // A video call with the microphone granted and the camera denied gives 1 and 0, so it ends
        // with permission_denied.
        if (audioGranted != 0 && cameraReady != 0) {
          activity.startCall()
        } else {
          activity.reportError("permission_denied")
        }
      }
      else -> {
        val result = o as ActivityResult
        (target as ResultHost).handleActivityResult()
      }
    }
  }

  override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    MeetingActivity.INIT_TOKEN
    val edges = insets.getInsets(655)
    // The view is padded by the insets of the types in this mask. The page's body then gets its
    // keyboard-open class toggled to match whether the IME is shown, and the body check avoids a
    // script error before the document has a body.
    view.setPadding(edges.left, edges.top, edges.right, edges.bottom)
    (target as MeetingWindow).webView
      .evaluateJavascript("document.body && document.body.classList.toggle('keyboard-open', " + insets.isVisible(WindowInsetsCompat.Type.ime()) + ")",
        null)
    // CONSUMED stops the insets from reaching child views, so they are not applied a second time.
    return WindowInsetsCompat.CONSUMED
  }
}
