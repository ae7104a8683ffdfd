/*
 * One listener type serves many screens: kind picks the branch, and target is cast to whatever
 * that branch expects, so pairing a kind with the wrong target throws ClassCastException. Most
 * branches just finish the target activity. Others restart hold animations, open a screen, launch
 * an image picker or run a stored callback. Any kind without a branch is ignored.
 */
package app.clicks

import android.content.Intent
import android.view.View
import app.chat.ui2.AttachmentList
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.GlobalSearchActivity
import com.cysara.changliao.LoginActivity
import com.cysara.changliao.MeetingListActivity
import com.cysara.changliao.MentionPickerActivity
import com.cysara.changliao.MyGroupsActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.PointsCheckoutActivity
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import com.cysara.changliao.RegisterActivity
import com.cysara.changliao.UserSearchActivity
import com.cysara.changliao.WebViewActivity
import kotlin.jvm.functions.Function0
import screens.SimpleActivity

class ClickHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val target = this.target
        when (kind) {
            4 -> {
                val controller = target as HoldAnimationController
                // Both animators are reset first, so only the one matching the clicked view's id
                // runs; a view with neither id only resets them.
                controller.resetAnimations()
                if (view.id == R.id.on_hold_block) {
                    controller.holdBlockAnimator.start()
                } else if (view.id == R.id.on_hold) {
                    controller.holdAnimator.start()
                }
            }
            5 -> (target as FriendRequestsActivity).finish()
            6 -> (target as GlobalSearchActivity).finish()
            7 -> (target as MeetingListActivity).finish()
            8 -> (target as MentionPickerActivity).finish()
            9 -> (target as MyGroupsActivity).finish()
            10 -> (target as MyQrActivity).finish()
            11 -> {
                val activity = target as PointsCheckoutActivity
                // While a checkout is being submitted, the click does nothing, so the address
                // screen cannot open mid-submit.
                if (!activity.submitting) {
                    activity.startActivity(Intent(activity, PointsAddressActivity::class.java))
                }
            }
            12 -> (target as SimpleActivity).finish()
            // Whatever the callback returns is discarded.
            13 -> (target as Function0<*>).invoke()
            14 -> {
                val activity = target as QrScanActivity
                activity.pickingImage = true
                activity.pickImageLauncher.launch("image/*")
            }
            15 -> {
                val activity = target as RegisterActivity
                val intent = Intent(activity, LoginActivity::class.java)
                // NEW_TASK together with CLEAR_TASK starts login in a fresh task and discards the
                // existing back stack; finishAffinity then also finishes this activity and those
                // below it sharing its affinity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                activity.finishAffinity()
            }
            16 -> (target as UserSearchActivity).finish()
            17 -> (target as WebViewActivity).finish()
            18 -> (target as AttachmentList).onItemClick.invoke()
        }
    }
}
