/*
 * Handles dialog buttons for MeetingActivity. Action 0 opens the system screen for granting
 * permission to draw over other apps, through overlayPermissionLauncher, so the result returns to
 * that launcher. Any other action reads which: item 0 minimizes the meeting, and any other item
 * leaves it through the page in the session's WebView.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import com.cysara.changliao.MeetingActivity;

public final class MeetingDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MeetingActivity activity;

    public MeetingDialogClickListener(MeetingActivity meetingActivity, int action) {
        this.action = action;
        this.activity = meetingActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int action = this.action;
        MeetingActivity meetingActivity = this.activity;
        switch (action) {
            case 0:
                // The Uri is built as "package:" plus the package name so the settings screen
                // opens on this app.
                meetingActivity.overlayPermissionLauncher.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + meetingActivity.getPackageName())));
                return;
            default:
                if (which == 0) {
                    meetingActivity.minimizeMeeting();
                    return;
                }
                MeetingWindow meetingWindow = meetingActivity.session;
                // With no session or no WebView the click does nothing. Otherwise the script
                // clicks the page element with id leave, so leaving runs through the page's own
                // handler.
                if (meetingWindow == null) {
                    return;
                }
                WebView webView = meetingWindow.webView;
                if (webView != null) {
                    webView.evaluateJavascript("document.getElementById('leave').click()", null);
                    return;
                }
                return;
        }
    }
}
