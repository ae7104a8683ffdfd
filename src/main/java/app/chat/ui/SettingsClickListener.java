/*
 * Click handler for MeSettingsActivity: action 0 closes the screen, and any other value asks the
 * user to confirm signing out.
 */
package app.chat.ui;

import android.view.View;

import com.cysara.changliao.MeSettingsActivity;

import androidx.appcompat.app.AlertDialog;

public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final MeSettingsActivity activity;

    public SettingsClickListener(MeSettingsActivity meSettingsActivity, int action) {
        this.action = action;
        this.activity = meSettingsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        MeSettingsActivity meSettingsActivity = this.activity;
        switch (action) {
            case 0: {
                meSettingsActivity.finish();
                return;
            }
            default: {
                // Nothing is signed out here. Only the positive button, through
                // ClickActionListener action 4, acts on confirmation, while the negative button
                // with a null listener just dismisses the dialog.
                new AlertDialog.Builder(meSettingsActivity).setTitle("退出登录").setMessage("确定要退出当前账号吗？").setNegativeButton("取消", null).setPositiveButton("退出", new ClickActionListener(4, meSettingsActivity)).show();
                return;
            }
        }
    }
}
