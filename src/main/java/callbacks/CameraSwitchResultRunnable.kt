package callbacks

import android.app.Activity
import com.cysara.changliao.R
import org.webrtc.SurfaceViewRenderer

/**
 * Runs on the UI thread after the call's camera was switched (kind 3): the local preview is
 * mirrored for the front camera only, as a mirror shows it.
 */
class CameraSwitchResultRunnable(
    private val activity: Activity,
    private val isFrontCamera: Boolean,
    val kind: Int,
) : Runnable {

    override fun run() {
        if (activity.isFinishing) return
        activity.findViewById<SurfaceViewRenderer>(R.id.localVideo)?.setMirror(isFrontCamera)
    }
}
