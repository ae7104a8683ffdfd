/*
 * Handles the withdraw screen's dialog buttons and list items. Mode 0 selects the payout account
 * at the clicked index, and mode 1 opens AddPayoutAccountActivity in the screen's wallet scope.
 * Mode 2 closes the screen, and any other mode opens IdentityActivity and then closes the withdraw
 * screen.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.cysara.changliao.AddPayoutAccountActivity;
import com.cysara.changliao.IdentityActivity;
import com.cysara.changliao.WithdrawActivity;

public final class WithdrawDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final WithdrawActivity activity;

    public WithdrawDialogClickListener(WithdrawActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WithdrawActivity activity = this.activity;
        switch (mode) {
            case 0:
                // which is the tapped item's position in the setItems list, and that list follows
                // the order of payoutAccounts.
                activity.selectAccount(activity.payoutAccounts.get(which));
                return;
            case 1:
                {
                    activity.startActivity(new Intent(activity, AddPayoutAccountActivity.class).putExtra("wallet_scope", activity.getWalletScope()));
                    return;
                }
            case 2:
                activity.finish();
                return;
            default:
                activity.startActivity(new Intent(activity, IdentityActivity.class));
                activity.finish();
                return;
        }
    }
}
