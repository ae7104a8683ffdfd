/*
 * Forwards a switch's new checked state to ProfileActivity.applyNotification for the given
 * activity. Mode 0 and every other mode make the same call, so this listener behaves the same
 * whatever mode it is built with.
 */
package app.chat.ui;

import android.widget.CompoundButton;

import com.cysara.changliao.ProfileActivity;

public final class ProfileCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final ProfileActivity activity;

    public ProfileCheckedListener(ProfileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (mode) {
            case 0:
                ProfileActivity.applyNotification(activity, checked);
                return;
            default:
                ProfileActivity.applyNotification(activity, checked);
                return;
        }
    }
}
