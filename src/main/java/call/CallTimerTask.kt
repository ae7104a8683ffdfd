package call

import android.media.ToneGenerator
import android.widget.TextView
import com.cysara.changliao.IncomingCallActivity
import com.cysara.changliao.R
import java.util.Locale

/**
 * The call screen's repeating timers, re-posted on the activity's main handler.
 * Kind 0 is the call timer: once the call is connected it counts [IncomingCallActivity.callTimer]
 * up every second and shows the elapsed time in the status line.
 * Kind 1 is the tone cadence: while a ring or ringback tone generator exists it plays one
 * second of tone every four seconds.
 */
class CallTimerTask(private val activity: IncomingCallActivity, private val kind: Int) : Runnable {

    override fun run() {
        if (activity.released) return
        when (kind) {
            0 -> {
                activity.callTimer++
                val seconds = activity.callTimer
                activity.findViewById<TextView>(R.id.callStatus).text =
                    String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
                activity.mainHandler.postDelayed(this, 1000L)
            }
            else -> {
                val tone = activity.ringTone ?: return
                runCatching { tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000) }
                activity.mainHandler.postDelayed(this, 4000L)
            }
        }
    }
}
