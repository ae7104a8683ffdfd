package app.chat.ui;

import android.content.DialogInterface;

import androidx.lifecycle.U_2;

import v4.CoroutineLauncher;

/**
 * On click, launches ControllerRefreshAction with the refreshing flag fixed at construction; every
 * click launches one.
 */
public final class ControllerRefreshClickListener implements DialogInterface.OnClickListener {
    public final GroupMembersPanel controller;
    public final boolean refreshing;

    public ControllerRefreshClickListener(GroupMembersPanel controller, boolean refreshing) {
        this.controller = controller;
        this.refreshing = refreshing;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupMembersPanel controller = this.controller;
        CoroutineLauncher.launch(U_2.e(controller.activity), null, new ControllerRefreshAction(controller, refreshing, null), 3);
    }
}
