package app.chat.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.cysara.changliao.ForwardPickerActivity;
import com.cysara.changliao.UserSearchActivity;

import app.clicks.ClickDispatcher;
import app.model.GroupSearchResult;

import java.util.List;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    // The meaning of list, activity and selection depends on action
    public final Object activity;
    public final Dialog dialog;
    public final int action;
    public final Object list;
    public final Object selection;

    /**
     * The meaning of each argument depends on action. For 0, list is the item list, activity is
     * the ForwardPickerActivity and selection is the checked array. Otherwise, list is the
     * UserSearchActivity, activity is the GroupSearchResult and selection is the EditText.
     */
    public DialogShowListener(Dialog dialog, Object list, Object activity, Object selection, int action) {
        this.action = action;
        this.dialog = dialog;
        this.list = list;
        this.activity = activity;
        this.selection = selection;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int action = this.action;
        Object selection = this.selection;
        Object activity = this.activity;
        Object list = this.list;
        Dialog dialog = this.dialog;
        switch (action) {
            case 0: {
                int flag = ForwardPickerActivity.DEFAULT_FLAG;
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickDispatcher(1, (List) list, (ForwardPickerActivity) activity, (androidx.appcompat.app.AlertDialog) dialog, (boolean[]) selection));
                return;
            }
            default: {
                int flag = UserSearchActivity.DEFAULT_FLAG;
                AlertDialog alertDialog = (AlertDialog) dialog;
                // getButton returns null before show, which is why the
                // listener is set here. Replacing the listener stops the press from closing the
                // dialog by itself.
                Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new SearchConfirmClickListener(button, (UserSearchActivity) list, (GroupSearchResult) activity, (EditText) selection, alertDialog));
                return;
            }
        }
    }
}
