/*
 * Handles the payout accounts screen's buttons: mode 0 closes the screen, and any other mode opens
 * AddPayoutAccountActivity carrying only the screen's wallet scope.
 */
package app.chat.ui;

import android.content.Intent;
import android.view.View;

import com.cysara.changliao.AddPayoutAccountActivity;
import com.cysara.changliao.PayoutAccountsActivity;

public final class PayoutAccountsClickListener implements View.OnClickListener {
    public final int mode;
    public final PayoutAccountsActivity activity;

    public PayoutAccountsClickListener(PayoutAccountsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PayoutAccountsActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    activity.finish();
                    return;
                }
            default:
                {
                    // No payout_id or account fields are sent here, unlike the per-account path in
                    // PayoutAccountClickListener.
                    activity.startActivity(new Intent(activity, AddPayoutAccountActivity.class)
                            .putExtra("wallet_scope", (String) activity.walletScope.getValue()));
                    return;
                }
        }
    }
}
