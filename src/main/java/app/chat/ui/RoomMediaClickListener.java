/*
 * Handles the room media screen's buttons: mode 0 closes the screen, mode 1 always calls loadMore,
 * and any other mode calls loadMore only while refreshPending is set.
 */
package app.chat.ui;

import android.view.View;

import com.cysara.changliao.RoomMediaActivity;

public final class RoomMediaClickListener implements View.OnClickListener {
    public final int mode;
    public final RoomMediaActivity activity;

    public RoomMediaClickListener(RoomMediaActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        RoomMediaActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    activity.finish();
                    return;
                }
            case 1:
                {
                    activity.loadMore();
                    return;
                }
            default:
                // When refreshPending is false, this click does nothing at all.
                if (activity.refreshPending) {
                    activity.loadMore();
                }
                return;
        }
    }
}
