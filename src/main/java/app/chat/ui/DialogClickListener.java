/*
 * Routes button clicks in InviteDialog by action: 0 dismisses the dialog, 1 submits the
 * invitation, and any other value reloads the friend list. All the state it reads and changes
 * lives on the shared InviteDialog instance, so the same flags gate that dialog's other handlers.
 */
package app.chat.ui;

import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LifecycleOwnerKt;

import com.cysara.changliao.R;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final InviteDialog inviteDialog;

    public DialogClickListener(InviteDialog inviteDialog, int action) {
        this.action = action;
        this.inviteDialog = inviteDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        InviteDialog inviteDialog = this.inviteDialog;
        switch (action) {
            case 0:
                inviteDialog.dialog.dismiss();
                return;
            case 1:
                // Lock the dialog while the selected users are being invited
                if (inviteDialog.loaded && !inviteDialog.inviting && !inviteDialog.selectedUsers.isEmpty()) {
                    // Nothing runs unless the friend list has loaded, no invite is in progress and
                    // at least one user is selected. Setting inviting first makes a repeat tap
                    // fail that check, so only one InviteSubmitTask starts.
                    inviteDialog.inviting = true;
                    inviteDialog.inviteButton.setEnabled(false);
                    inviteDialog.dialog.setCancelable(false);
                    ((Button) inviteDialog.contentView.findViewById(R.id.invite_cancel)).setEnabled(false);
                    inviteDialog.refreshUi();
                    // The task runs in the activity's lifecycle scope, so it is cancelled when the
                    // activity is destroyed. The returned Job is kept in inviteJob.
                    inviteDialog.inviteJob = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(inviteDialog.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new InviteSubmitTask(inviteDialog, null));
                }
                return;
            default:
                inviteDialog.loadFriends();
                return;
        }
    }
}
