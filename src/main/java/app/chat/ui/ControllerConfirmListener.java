/*
 * Starts an action on a group member from a dialog button: it launches ControllerConfirmAction
 * with the panel, the member and the makeAdmin flag. The which argument is ignored, so whichever
 * button this is attached to starts the action. The coroutine runs in the hosting activity's
 * lifecycle scope, so it is cancelled if that activity is destroyed.
 */
package app.chat.ui;

import android.content.DialogInterface;

import app.model.RoomProfileMember;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ControllerConfirmListener implements DialogInterface.OnClickListener {
    public final GroupMembersPanel controller;
    public final RoomProfileMember item;
    public final boolean makeAdmin;

    public ControllerConfirmListener(GroupMembersPanel controller, RoomProfileMember item, boolean makeAdmin) {
        this.controller = controller;
        this.item = item;
        this.makeAdmin = makeAdmin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupMembersPanel controller = this.controller;
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(controller.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ControllerConfirmAction(controller, this.item, this.makeAdmin, null));
    }
}
