/*
 * Handles the two per-account buttons on the payout accounts list. Mode 0 opens
 * AddPayoutAccountActivity prefilled with the account's id and each stored field, plus the
 * screen's wallet scope. Any other mode asks for confirmation first and hands the account to
 * ActionClickListener kind 3 only from the delete button.
 */
package app.chat.ui;

import android.content.Intent;
import android.view.View;

import app.model.PayoutAccount;

import com.cysara.changliao.AddPayoutAccountActivity;
import com.cysara.changliao.PayoutAccountsActivity;

import androidx.appcompat.app.AlertDialog;

public final class PayoutAccountClickListener implements View.OnClickListener {
    public final int mode;
    public final PayoutAccountsActivity activity;
    public final PayoutAccount payoutAccount;

    public PayoutAccountClickListener(PayoutAccountsActivity activity, PayoutAccount payoutAccount, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payoutAccount = payoutAccount;
    }

    @Override
    public final void onClick(View view) {
        PayoutAccount payoutAccount = this.payoutAccount;
        PayoutAccountsActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                {
                    Intent intent = new Intent(activity, AddPayoutAccountActivity.class);
                    // The current walletScope value is passed on so the form works in the same
                    // scope as this list, and a null value becomes a null extra.
                    intent.putExtra("wallet_scope", (String) activity.walletScope.getValue());
                    // payout_id is what sets this apart from the add button in
                    // PayoutAccountsClickListener, which sends only wallet_scope.
                    intent.putExtra("payout_id", payoutAccount.getId());
                    intent.putExtra("method", payoutAccount.getMethod());
                    intent.putExtra("account_name", payoutAccount.getAccountName());
                    intent.putExtra("account_no", payoutAccount.getAccountNo());
                    intent.putExtra("bank_name", payoutAccount.getBankName());
                    intent.putExtra("branch_name", payoutAccount.getBranchName());
                    intent.putExtra("qr_url", payoutAccount.getQrUrl());
                    activity.startActivity(intent);
                    return;
                }
            default:
                {
                    new AlertDialog.Builder(activity).setTitle("删除收款方式")
                            .setMessage("确定删除" + payoutAccount.getMethodLabel() + payoutAccount.getAccountName() + "吗？")
                            .setNegativeButton("取消", null).setPositiveButton("删除", new ActionClickListener(3, activity, payoutAccount)).show();
                    return;
                }
        }
    }
}
