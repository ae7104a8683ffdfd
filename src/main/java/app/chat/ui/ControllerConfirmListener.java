package app.chat.ui;

import android.content.DialogInterface;

import app.model.RoomProfileMember;

import androidx.lifecycle.U_2;

import v4.CoroutineLauncher;

/**
 * On confirm, launches ControllerConfirmAction for the member and the flag captured when the
 * dialog was built.
 */
public final class ControllerConfirmListener implements DialogInterface.OnClickListener {
    public final GroupMembersPanel controller;
    public final RoomProfileMember item;
    public final boolean refresh;

    public ControllerConfirmListener(GroupMembersPanel controller, RoomProfileMember item, boolean refresh) {
        this.controller = controller;
        this.item = item;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupMembersPanel controller = this.controller;
        CoroutineLauncher.launch(U_2.e(controller.activity), null, new ControllerConfirmAction(controller, this.item, this.refresh, null), 3);
    }
}
