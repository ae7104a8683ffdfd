/*
 * Dialog button handler for ForwardPickerActivity that finishes the activity on click. The result
 * is the same whichever action value or button index triggered it.
 */
package app.chat.ui;

import android.content.DialogInterface;

import com.cysara.changliao.ForwardPickerActivity;

public final class ForwardPickerDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ForwardPickerActivity activity;

    public ForwardPickerDialogListener(ForwardPickerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        ForwardPickerActivity activity = this.activity;
        // Any action value, 0 or otherwise, ends in activity.finish().
        switch (this.action) {
            case 0: {
                int flag = ForwardPickerActivity.DEFAULT_FLAG;
                activity.finish();
                return;
            }
            default: {
                int flag = ForwardPickerActivity.DEFAULT_FLAG;
                activity.finish();
                return;
            }
        }
    }
}
