/*
 * Receives WebRTC camera-switch results for the incoming-call screen and posts the follow-up with
 * runOnUiThread, so the UI work runs on the main thread whichever thread WebRTC calls from.
 * Success and its flag go to CameraSwitchResultRunnable, while an error goes to
 * IncomingCallRunnable mode 1, a toast, and the error message itself is dropped.
 */
package app.chat.ui;

import android.app.Activity;

import com.cysara.changliao.IncomingCallActivity;

import org.webrtc.CameraVideoCapturer;

import callbacks.CameraSwitchResultRunnable;

public final class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {
    public final IncomingCallActivity activity;

    public CameraSwitchListener(IncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCameraSwitchDone(boolean success) {
        Activity activity = this.activity;
        activity.runOnUiThread(new CameraSwitchResultRunnable(activity, success, 3));
    }

    @Override
    public final void onCameraSwitchError(String message) {
        IncomingCallActivity activity = this.activity;
        activity.runOnUiThread(new IncomingCallRunnable(activity, 1));
    }
}
