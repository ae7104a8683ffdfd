/*
 * Two dialog buttons share one handler: the private constructor's kind picks the branch, and each
 * public constructor fixes which activity, value and target that branch casts back to. Kind 0
 * checks the amount on the spot before it launches the withdrawal. The other kind skips a save
 * that would change nothing or that repeats one in progress, then runs the request in the profile
 * screen's lifecycle scope.
 */
package app.chat.ui

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.model.PayoutAccount
import app.model.RoomProfile
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.WithdrawActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import java.math.BigDecimal

/**
 * Positive button of two confirm dialogs. Kind 0 (withdraw screen): submits the withdrawal of
 * the amount text to the payout account. Kind 1 (chat profile): saves the invite policy picked in
 * the choice dialog (index into ProfileActivity.inviteValues).
 */
class AddressDeleteListener private constructor(
    private val kind: Int,
    private val activity: Any,
    private val value: Any,
    private val target: Any,
) : DialogInterface.OnClickListener {

    constructor(activity: WithdrawActivity, amount: String, account: PayoutAccount) : this(0, activity, amount, account)

    constructor(activity: ProfileActivity, selected: Ref.IntRef, group: RoomProfile, kind: Int) : this(kind, activity, selected, group)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val withdraw = activity as WithdrawActivity
                val account = target as PayoutAccount
                // The trimmed text is shifted two decimal places into cents, so " 12.5" becomes
                // 1250. toLong drops a third decimal (1.239 gives 123), and text that does not
                // parse gives null.
                val cents = runCatching { BigDecimal((value as String).trim()).movePointRight(2).toLong() }.getOrNull()
                if (cents == null || cents <= 0L) {
                    Toast.makeText(withdraw, "请输入正确的提现金额", Toast.LENGTH_SHORT).show()
                    return
                }
                withdraw.lifecycleScope.launch { submitWithdrawal(withdraw, account.id.toString(), cents) }
            }
            else -> {
                val profile = activity as ProfileActivity
                val group = target as RoomProfile
                // If the chosen index is outside inviteValues, the click ends without saving.
                val policy = profile.inviteValues.getOrNull((value as Ref.IntRef).element) ?: return
                // Choosing the current policy does nothing, and the saving flag stops a second tap
                // from starting another request while one is running.
                if (policy == group.invitePolicy || profile.saving) return
                profile.saving = true
                profile.refreshAdminControls()
                profile.lifecycleScope.launch {
                    profile.repository.setInvitePolicy(group.roomId, policy)
                        .onSuccess {
                            // If the screen has no group loaded, the dialog's group is used
                            // instead, so only invitePolicy differs in the copy that is stored.
                            profile.group = (profile.group ?: group).copy(invitePolicy = policy)
                            Toast.makeText(profile, "入群方式已更新", Toast.LENGTH_SHORT).show()
                        }
                        .onFailure { error ->
                            Toast.makeText(profile, error.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                        }
                    // The flag is cleared after either outcome, and the controls and the profile
                    // are then redrawn from the state as it now is.
                    profile.saving = false
                    profile.refreshAdminControls()
                    profile.refreshProfile()
                }
            }
        }
    }
}
