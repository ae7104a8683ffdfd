/*
 * Calls GroupMembersPanel.loadMembers(false) for the member list. Mode 0 does so only while the
 * activity is neither finishing nor destroyed and the list is at its bottom, and any other mode
 * does so unconditionally.
 */
package app.chat.ui;

public final class ControllerScrollRunnable implements Runnable {
    public final int mode;
    public final GroupMembersPanel controller;

    public ControllerScrollRunnable(GroupMembersPanel controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    GroupMembersPanel controller = this.controller;
                    // Load more only when the list can no longer scroll down.
                    if (!controller.activity.isFinishing() && !controller.activity.isDestroyed() && !controller.memberList.canScrollVertically(1)) {
                        controller.loadMembers(false);
                    }
                    return;
                }
            // This path skips both the lifecycle check and the bottom-of-list check that mode 0
            // applies.
            default:
                this.controller.loadMembers(false);
                return;
        }
    }
}
