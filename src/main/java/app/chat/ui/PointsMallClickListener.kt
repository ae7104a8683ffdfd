package app.chat.ui

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.PointsMallActivity
import kotlinx.coroutines.launch

/**
 * Points mall buttons; kind 1 is the daily check-in. A user who must first pass the real-name
 * check gets the identity prompt instead; the button stays locked while the request runs.
 */
class PointsMallClickListener(
    private val activity: PointsMallActivity,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            1 -> checkIn()
        }
    }

    private fun checkIn() {
        val status = activity.status ?: return
        if (activity.busy) return
        if (status.realNameRequired && !status.identityApproved) {
            activity.showRealNameDialog()
            return
        }
        activity.busy = true
        activity.checkin.isEnabled = false
        activity.lifecycleScope.launch {
            val before = status.points
            activity.repository.checkIn()
                .onSuccess { points ->
                    activity.busy = false
                    PointsMallActivity.applyStatus(activity, points)
                    Toast.makeText(activity, "签到成功，积分 +${points.points - before}", Toast.LENGTH_SHORT).show()
                }
                .onFailure { error ->
                    activity.busy = false
                    PointsMallActivity.applyStatus(activity, status)
                    Toast.makeText(activity, error.message ?: "签到失败", Toast.LENGTH_SHORT).show()
                }
        }
    }
}
