/*
 * A dialog button listener that keeps the panel and the target mute state and, on each click,
 * launches MuteAllAction in the activity's lifecycleScope. No busy flag is checked here; only the
 * action disabling the button limits repeats.
 */
package app.chat.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * On click, launches MuteAllAction with the muted flag fixed at construction; every
 * click launches one.
 */
public final class MuteAllClickListener implements DialogInterface.OnClickListener {
    public final GroupMembersPanel controller;
    public final boolean muted;

    public MuteAllClickListener(GroupMembersPanel controller, boolean muted) {
        this.controller = controller;
        this.muted = muted;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupMembersPanel controller = this.controller;
        // The dialog and which arguments are ignored; the coroutine uses the default context and
        // start mode.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(controller.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new MuteAllAction(controller, muted, null));
    }
}
