/*
 * Dialog button handler whose kind selects one of ten actions on target, which must be the
 * matching activity, fragment or Ref.IntRef or the cast throws. Kinds 0, 3 and 4 sign out and
 * restart at login, 1 and 8 apply a list choice to the screen, 7 stores the tapped row, and 2 and
 * the default branch launch a reload coroutine.
 */
package app.chat.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.chat.ui2.MeFragment
import app.chat.ui2.FriendRequestLoader
import app.data.ChatService
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.AddPayoutAccountActivity
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.IdentityActivity
import com.cysara.changliao.LoginActivity
import com.cysara.changliao.MainActivity
import com.cysara.changliao.MeSettingsActivity
import com.cysara.changliao.PointsMallActivity
import com.cysara.changliao.PointsProductDetailActivity
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import com.cysara.changliao.RedPacketActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class ClickActionListener(private val kind: Int, private val target: Any) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val activity = target as AccountCenterActivity
                activity.repository.clearSessionData()
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen
                // cannot return to the signed-in screens.
                activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            1 -> {
                val activity = target as AddPayoutAccountActivity
                // which is the tapped row and indexes accountTypes directly, so the list shown
                // must follow that array's order.
                activity.selectedAccountType = activity.accountTypes[which]
                activity.findViewById<TextView>(R.id.tvType).apply {
                    text = activity.selectedAccountType
                    setTextColor(activity.getColor(R.color.text_value))
                }
                // The bank name field is shown only for the type "其他", and every other type hides
                // it with GONE.
                activity.findViewById<View>(R.id.tilBankName).visibility =
                    if (activity.selectedAccountType == "其他") View.VISIBLE else View.GONE
            }
            2 -> {
                val activity = target as ChatActivity
                // Bumping the version before launching makes any ChatMessagesLoader still holding
                // an older requestId discard its result.
                val requestVersion = ++activity.messageLoadVersion
                activity.lifecycleScope.launch { ChatReloadTask(activity, requestVersion).invoke() }
            }
            3 -> {
                val activity = target as MainActivity
                activity.repository.clearSessionData()
                activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            4 -> {
                val activity = target as MeSettingsActivity
                // This builds a fresh ChatService from the activity to clear the session, where
                // kinds 0 and 3 use the activity's repository.
                ChatService(activity).clearSessionData()
                activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            5 -> {
                val activity = target as PointsMallActivity
                // Kinds 5 and 6 do the same thing from two screens: they open IdentityActivity
                // with no extras.
                activity.startActivity(Intent(activity, IdentityActivity::class.java))
            }
            6 -> {
                val activity = target as PointsProductDetailActivity
                activity.startActivity(Intent(activity, IdentityActivity::class.java))
            }
            // The tapped row is written into the shared holder, and nothing is redrawn here.
            7 -> {
                (target as Ref.IntRef).element = which
            }
            8 -> {
                val activity = target as RedPacketActivity
                // Row 1 means exclusive mode. Leaving it resets exclusiveMemberId to 0 and
                // exclusiveMemberName to empty.
                activity.exclusiveMode = which == 1
                if (!activity.exclusiveMode) {
                    activity.exclusiveMemberId = 0
                    activity.exclusiveMemberName = ""
                }
                activity.refreshModeViews()
            }
            else -> {
                // Any kind outside 0 to 8 lands here. The coroutine runs in the view lifecycle
                // scope, so it is cancelled when the fragment's view is destroyed.
                val fragment = target as MeFragment
                fragment.viewLifecycleOwner.lifecycleScope.launch { FriendRequestLoader(fragment).invoke() }
            }
        }
    }
}
