/*
 * Handles the account-center buttons, with mode choosing the action: 0 closes the screen, 1 opens
 * the image picker through the activity's launcher, 2 shows a nickname dialog, and any other value
 * shows a logout confirmation. The two dialogs only collect input or a confirmation. The save and
 * logout work is handed to ActionClickListener kind 0 and ClickActionListener kind 0 on their
 * positive buttons.
 */
package app.chat.ui;

import android.view.View;
import android.widget.EditText;

import com.cysara.changliao.AccountCenterActivity;

import app.model.AccountProfile;

import androidx.appcompat.app.AlertDialog;

public final class AccountCenterClickListener implements View.OnClickListener {
    public final int mode;
    public final AccountCenterActivity activity;

    public AccountCenterClickListener(AccountCenterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AccountCenterActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    int flags = AccountCenterActivity.INIT_FLAG;
                    activity.finish();
                    return;
                }
            case 1:
                activity.imagePickerLauncher.launch("image/*");
                return;
            case 2:
                {
                    int flags = AccountCenterActivity.INIT_FLAG;
                    EditText text = new EditText(activity);
                    AccountProfile profile = activity.userProfile;
                    String displayName;
                    // The field is prefilled with the display name and falls back to the username
                    // only when the display name is null, so an empty display name is kept as it
                    // is. With no profile, or a null username, the field starts empty.
                    if (profile == null || (displayName = profile.getDisplayName()) == null) {
                        AccountProfile currentProfile = activity.userProfile;
                        if (currentProfile != null) {
                            displayName = currentProfile.getUsername();
                        } else {
                            displayName = null;
                        }
                        if (displayName == null) {
                            displayName = "";
                        }
                    }
                    text.setText(displayName);
                    // Puts the cursor after the prefilled text so typing appends to it rather than
                    // inserting at the start.
                    text.setSelection(text.getText().length());
                    text.setHint("请输入昵称");
                    // Saving runs through ActionClickListener kind 0 with the edit field; cancel
                    // only closes.
                    new AlertDialog.Builder(activity).setTitle("修改昵称").setView(text).setNegativeButton("取消", null)
                            .setPositiveButton("保存", new ActionClickListener(0, text, activity)).show();
                    return;
                }
            default:
                {
                    int flags = AccountCenterActivity.INIT_FLAG;
                    // Logout happens only from the positive button, via ClickActionListener kind
                    // 0.
                    new AlertDialog.Builder(activity).setTitle("退出登录")
                            .setMessage("确定要退出当前账号吗？")
                            .setNegativeButton("取消", null).setPositiveButton("退出", new ClickActionListener(0, activity)).show();
                    return;
                }
        }
    }
}
