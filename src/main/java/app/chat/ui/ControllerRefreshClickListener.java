package app.chat.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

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
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(controller.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ControllerRefreshAction(controller, refreshing, null));
    }
}
