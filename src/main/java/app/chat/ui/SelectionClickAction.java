/*
 * One click listener type for two jobs, picked by which constructor ran. The InviteDialog
 * constructor sets action 0, which toggles a friend in the invite selection. The MultiTypeAdapter
 * constructor sets action 1, which passes a group join request and its flag to the adapter's
 * primary callback. owner and item hold different types per action and are cast back in onClick.
 */
package app.chat.ui;

import android.view.View;

import java.util.AbstractCollection;

import app.model.FriendSummary;
import app.model.GroupJoinRequest;

public final class SelectionClickAction implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final boolean flag;
    public final Object item;

    // Toggles a friend in the invite selection
    public SelectionClickAction(InviteDialog inviteDialog, boolean flag, FriendSummary friendSummary) {
        this.action = 0;
        this.owner = inviteDialog;
        this.flag = flag;
        this.item = friendSummary;
    }

    // Forwards a group click to the adapter's callback
    public SelectionClickAction(MultiTypeAdapter multiTypeAdapter, GroupJoinRequest request, boolean flag) {
        this.action = 1;
        this.owner = multiTypeAdapter;
        this.item = request;
        this.flag = flag;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        boolean flag = this.flag;
        Object item = this.item;
        Object owner = this.owner;
        switch (action) {
            case 0:
                InviteDialog inviteDialog = (InviteDialog) owner;
                // Clicks are ignored while an invite is in progress or when flag is true, so the
                // selection cannot change during submission.
                if (inviteDialog.inviting || flag) {
                    return;
                }
                FriendSummary member = (FriendSummary) item;
                AbstractCollection selectedUsers = inviteDialog.selectedUsers;
                // If add reports the collection unchanged, as a set does for a name already
                // present, the name is removed instead, so repeated taps toggle it.
                if (!selectedUsers.add(member.getUsername())) {
                    selectedUsers.remove(member.getUsername());
                }
                inviteDialog.refreshUi();
                return;
            default:
                GroupJoinRequest request = (GroupJoinRequest) item;
                // The adapter's callback must be a FriendRequestHandler, or the cast throws
                // ClassCastException.
                FriendRequestHandler handler = (FriendRequestHandler) ((MultiTypeAdapter) owner).getPrimary();
                handler.invoke(request, flag);
                return;
        }
    }
}
