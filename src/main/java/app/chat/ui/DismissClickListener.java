/*
 * Closes the given dialog when a view is clicked. Mode 0 and every other mode both just call
 * dismiss, so the mode value does not change the outcome.
 */
package app.chat.ui;

import android.app.Dialog;
import android.view.View;

import com.cysara.changliao.PointsAddressEditActivity;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        switch (mode) {
            case 0:
                {
                    int flags = PointsAddressEditActivity.INIT_FLAG;
                    dialog.dismiss();
                    return;
                }
            default:
                dialog.dismiss();
                return;
        }
    }
}
