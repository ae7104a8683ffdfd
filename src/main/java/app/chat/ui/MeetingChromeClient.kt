package app.chat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * The meeting page's camera / microphone requests and its alert / confirm dialogs. A capture
 * request is granted at once when the app holds the permissions; otherwise the host screen asks
 * for them and keeps the request as its pendingRequest (answered by MeetingResultCallback 0).
 * Without a host screen (minimised) requests are denied and dialogs are left to the WebView.
 */
class MeetingChromeClient(private val meeting: MeetingWindow) : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest) {
        val missing = request.resources.mapNotNull { permissionFor(it) }.distinct().filter {
            ContextCompat.checkSelfPermission(meeting.appContext, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            request.grant(request.resources)
            return
        }
        val host = meeting.hostRef.get()
        if (host == null || host.isFinishing) {
            request.deny()
            return
        }
        // Only one request waits at a time; an older one is denied.
        host.pendingRequest?.deny()
        host.pendingRequest = request
        host.permissionLauncher.launch(missing.toTypedArray())
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        meeting.scope.launch(block = ClearPermissionLambda(request, meeting))
    }

    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        val host = meeting.hostRef.get() ?: return false
        AlertDialog.Builder(host)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsDialogClickListener(result, 0))
            .setOnCancelListener(CancelListener(1, result))
            .show()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        val host = meeting.hostRef.get() ?: return false
        AlertDialog.Builder(host)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsDialogClickListener(result, 0))
            .setNegativeButton(android.R.string.cancel, JsDialogClickListener(result, 1))
            .setOnCancelListener(CancelListener(1, result))
            .show()
        return true
    }

    companion object {
        /** The Android permission a WebView capture resource needs, or null for other resources. */
        @JvmStatic
        fun permissionFor(resource: String): String? = when (resource) {
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
            else -> null
        }
    }
}
