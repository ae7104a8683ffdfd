/*
 * Handles the withdraw screen's buttons. Mode 0 closes the screen, mode 1 fills the amount with
 * the available balance, mode 2 picks or adds a payout account, and any other mode validates the
 * typed amount. Validation checks the 100-yuan minimum, then the available balance, then that an
 * account is selected. Only when all three pass does the confirm button hand the trimmed amount
 * text and the account to AddressDeleteListener.
 */
package app.chat.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.model.PayoutAccount;

import com.cysara.changliao.AddPayoutAccountActivity;
import com.cysara.changliao.WithdrawActivity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import kotlin.text.StringsKt;


public final class WithdrawClickListener implements View.OnClickListener {
    public final int mode;
    public final WithdrawActivity activity;

    public WithdrawClickListener(WithdrawActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        WithdrawActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    activity.finish();
                    return;
                }
            case 1:
                {
                    ((EditText) activity.findViewById(com.cysara.changliao.R.id.amountInput)).setText(activity.availableBalance);
                    return;
                }
            case 2:
                // With no accounts there is nothing to choose, so the add form opens directly in
                // the screen's wallet scope.
                if (activity.payoutAccounts.isEmpty()) {
                    activity.startActivity(new Intent(activity, AddPayoutAccountActivity.class).putExtra("wallet_scope", activity.getWalletScope()));
                } else {
                    Iterable iterable = activity.payoutAccounts;
                    ArrayList list = new ArrayList<>(activity.payoutAccounts.size());
                    for (PayoutAccount account : (Iterable<PayoutAccount>) iterable) {
                        // Labels are built in payoutAccounts order, so the index that
                        // WithdrawDialogClickListener mode 0 receives points back at the same
                        // account, as long as the list does not change while the dialog is open.
                        list.add(account.getMethodLabel() + " · " + account.getAccountName() + "  " + WithdrawUtils.formatAccountSuffix(account));
                    }
                    String[] labels = (String[]) list.toArray(new String[0]);
                    new AlertDialog.Builder(activity).setTitle("选择收款方式").setItems((CharSequence[]) labels, new WithdrawDialogClickListener(activity, 0))
                            .setNeutralButton(com.cysara.changliao.R.string.withdraw_add_account, new WithdrawDialogClickListener(activity, 1)).setNegativeButton("取消", null).show();
                }
                return;
            default:
                {
                    // Whitespace is trimmed before parsing. The trimmed text, not the parsed
                    // cents, is what the confirmation shows and passes on.
                    String amountText = StringsKt.trim(((EditText) activity.findViewById(com.cysara.changliao.R.id.amountInput)).getText().toString()).toString();
                    Long amount = WithdrawUtils.parseCents(amountText);
                    Long balance = WithdrawUtils.parseCents(activity.availableBalance);
                    // A balance that parseCents rejects counts as 0 cents, so any amount that
                    // passes the minimum then fails the balance check.
                    long balanceValue = balance != null ? balance.longValue() : 0L;
                    PayoutAccount account = activity.selectedAccount;
                    // Amounts are in cents: 10000 is the 100 yuan minimum.
                    if (amount != null && amount >= 10000L) {
                        if (amount > balanceValue) {
                            Toast.makeText(activity,
                                    "提现金额不能超过可用余额", Toast.LENGTH_SHORT)
                                    .show();
                        } else if (account == null) {
                            Toast.makeText(activity, "请先添加收款方式", Toast.LENGTH_SHORT).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("确认提现");
                            String methodLabel = account.getMethodLabel();
                            String accountName = account.getAccountName();
                            builder.setMessage(new StringBuilder("提现 ¥").append(amountText).append(" 到").append(methodLabel).append("（").append(accountName)
                                    .append("）。提交后金额将立即冻结，等待审核。")
                                    .toString()).setNegativeButton("取消", null).setPositiveButton("确认", new AddressDeleteListener(activity, amountText, account)).show();
                        }
                    } else {
                        Toast.makeText(activity, "单次提现金额至少 100 元", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
        }
    }
}
