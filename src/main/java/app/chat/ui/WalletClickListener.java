/*
 * Handles the wallet screen's buttons: mode 0 closes it, mode 1 opens WithdrawActivity, and any
 * other mode opens PayoutAccountsActivity. Both target screens get wallet_scope "personal" as a
 * fixed value, whereas the payout and withdraw screens forward their own wallet scope to the
 * screens they open.
 */
package app.chat.ui;

import android.content.Intent;
import android.view.View;

import com.cysara.changliao.PayoutAccountsActivity;
import com.cysara.changliao.WalletActivity;
import com.cysara.changliao.WithdrawActivity;

public final class WalletClickListener implements View.OnClickListener {
    public final int mode;
    public final WalletActivity activity;

    public WalletClickListener(WalletActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        WalletActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    activity.finish();
                    return;
                }
            case 1:
                {
                    activity.startActivity(new Intent(activity, WithdrawActivity.class).putExtra("wallet_scope", "personal"));
                    return;
                }
            default:
                {
                    activity.startActivity(new Intent(activity, PayoutAccountsActivity.class).putExtra("wallet_scope", "personal"));
                    return;
                }
        }
    }
}
