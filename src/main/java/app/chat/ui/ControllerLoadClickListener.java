package app.chat.ui;

import android.content.DialogInterface;

import app.model.RoomProfileMember;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Starts ControllerLoadAction at most once per panel while busy stays set.
 */
public final class ControllerLoadClickListener implements DialogInterface.OnClickListener {
    public final GroupMembersPanel controller;
    public final boolean refreshing;
    public final RoomProfileMember item;
    public final boolean silent;
    public final String reason;

    public ControllerLoadClickListener(GroupMembersPanel controller, boolean refreshing, RoomProfileMember item, boolean silent, String reason) {
        this.controller = controller;
        this.refreshing = refreshing;
        this.item = item;
        this.silent = silent;
        this.reason = reason;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupMembersPanel controller = this.controller;
        // Ignore repeated clicks once the action has started.
        if (controller.busy) {
            return;
        }
        // Set before launching so a second click during the action returns early; nothing here
        // clears it.
        controller.busy = true;
        // The header is redrawn right after busy changes.
        controller.headerAdapter.notifyChanged();
        LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(controller.activity);
        RoomProfileMember item = this.item;
        String reason = this.reason;
        boolean refreshing = this.refreshing;
        boolean silent = this.silent;
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ControllerLoadAction(refreshing, controller, item, silent, reason, null));
    }
}
