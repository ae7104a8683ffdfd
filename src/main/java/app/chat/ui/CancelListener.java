/*
 * Cancels whatever a dialog was guarding when the user backs out of it. Action 0 closes a
 * ForwardPickerActivity, and any other action cancels a pending JsResult. The target must have the
 * type its action expects, or the cast throws ClassCastException.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.cysara.changliao.ForwardPickerActivity;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final Object target;

    public CancelListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialog) {
        int action = this.action;
        Object target = this.target;
        switch (action) {
            case 0: {
                int flag = ForwardPickerActivity.DEFAULT_FLAG;
                ((ForwardPickerActivity) target).finish();
                return;
            }
            default:
                ((JsResult) target).cancel();
                return;
        }
    }
}
