package meeting

import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import app.chat.ui.MeetingChromeClient
import com.cysara.changliao.MeetingActivity

/**
 * MeetingActivity's activity results:
 * 0 camera / microphone permissions asked for the page: the pending WebView request gets the
 *   resources whose permission is now granted, or is denied when none is;
 * 1 notification permission asked when the meeting was joined: the background service starts
 *   either way (without the permission its notification is only hidden);
 * 2 back from the overlay settings: minimising is tried again once the overlay is allowed.
 */
class MeetingResultCallback<O>(private val activity: MeetingActivity, private val kind: Int) : ActivityResultCallback<O> {

    override fun onActivityResult(result: O) {
        when (kind) {
            0 -> {
                val request = activity.pendingRequest ?: return
                activity.pendingRequest = null
                val allowed = request.resources.filter { resource ->
                    val permission = MeetingChromeClient.permissionFor(resource)
                    permission == null || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
                }
                if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
            }
            1 -> activity.session?.startBackgroundService()
            else -> if (Settings.canDrawOverlays(activity)) activity.minimizeMeeting()
        }
    }
}
