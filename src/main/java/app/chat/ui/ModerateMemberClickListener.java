/*
 * Confirms a moderation action on a group member from a dialog button. The listener marks the
 * panel busy, redraws the header, and then launches ModerateMemberCoroutine in the activity's
 * lifecycle scope with the remove and unmute flags, the member and the label. Nothing here clears
 * busy, so until it is reset elsewhere, later clicks on any such listener for the same panel
 * return without effect.
 */
package app.chat.ui;

import android.content.DialogInterface;

import app.model.RoomProfileMember;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Starts ModerateMemberCoroutine at most once per panel while busy stays set.
 */
public final class ModerateMemberClickListener implements DialogInterface.OnClickListener {
    public final GroupMembersPanel controller;
    public final boolean remove;
    public final RoomProfileMember item;
    public final boolean unmute;
    public final String label;

    public ModerateMemberClickListener(GroupMembersPanel controller, boolean remove, RoomProfileMember item, boolean unmute, String label) {
        this.controller = controller;
        this.remove = remove;
        this.item = item;
        this.unmute = unmute;
        this.label = label;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupMembersPanel controller = this.controller;
        // Ignore repeated clicks once the action has started.
        if (controller.busy) {
            return;
        }
        // busy is set before the launch so a second click is turned away. Dialog clicks arrive on
        // the main thread, so this check and set cannot interleave.
        controller.busy = true;
        // The header is redrawn right after busy changes.
        controller.headerAdapter.notifyChanged();
        LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(controller.activity);
        RoomProfileMember item = this.item;
        String label = this.label;
        boolean remove = this.remove;
        boolean unmute = this.unmute;
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ModerateMemberCoroutine(remove, controller, item, unmute, label, null));
    }
}
