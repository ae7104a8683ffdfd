/*
 * Handles clicks on the login screen. Mode 0 and every other mode both start RegisterActivity and
 * then finish LoginActivity, so the mode does not change the result.
 */
package app.chat.ui;

import android.content.Intent;
import android.view.View;

import com.cysara.changliao.LoginActivity;
import com.cysara.changliao.RegisterActivity;

public final class LoginRegisterClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginRegisterClickListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    activity.startActivity(new Intent(activity, RegisterActivity.class));
                    // Finishing after startActivity removes the login screen from the back stack,
                    // so pressing Back from registration does not return to it.
                    activity.finish();
                    return;
                }
            default:
                {
                    activity.startActivity(new Intent(activity, RegisterActivity.class));
                    activity.finish();
                    return;
                }
        }
    }
}
