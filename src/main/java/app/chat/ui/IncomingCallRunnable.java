/*
 * Runs UI follow-ups for the incoming-call screen. Mode 0 reports the "connect_failed" error
 * through the activity, and any other mode shows a camera-switch failure toast.
 * CameraSwitchListener posts mode 1 through runOnUiThread, so the toast is shown on the main
 * thread.
 */
package app.chat.ui;

import android.widget.Toast;

import com.cysara.changliao.IncomingCallActivity;

public final class IncomingCallRunnable implements Runnable {
    public final int mode;
    public final IncomingCallActivity activity;

    public IncomingCallRunnable(IncomingCallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        IncomingCallActivity activity = this.activity;
        switch (mode) {
            case 0:
                {
                    int defaultFlags = IncomingCallActivity.defaultFlags;
                    activity.reportError("connect_failed");
                    return;
                }
            default:
                Toast.makeText(activity, "摄像头切换失败", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
