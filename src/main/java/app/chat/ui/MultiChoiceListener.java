/*
 * Writes each checkbox change in a multi-choice dialog into a shared boolean array by item index.
 * The array needs one slot per item, and anyone holding it sees the live selection.
 */
package app.chat.ui;

import android.content.DialogInterface;

import com.cysara.changliao.ForwardPickerActivity;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public MultiChoiceListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        this.checked[which] = isChecked;
    }
}
