package app.chat.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.LifecycleOwnerKt;

import com.cysara.changliao.UserSearchActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import app.model.GroupSearchResult;

/**
 * Handles the positive button of the group join dialog that DialogShowListener wires up.
 */
public final class SearchConfirmClickListener implements View.OnClickListener {
    public final Button button;
    public final UserSearchActivity activity;
    public final AlertDialog dialog;
    public final GroupSearchResult group;
    public final EditText input;

    public SearchConfirmClickListener(Button button, UserSearchActivity activity, GroupSearchResult group, EditText input, AlertDialog dialog) {
        this.button = button;
        this.activity = activity;
        this.group = group;
        this.input = input;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Button button = this.button;
        // The button is disabled before launching, so repeated taps cannot start a second
        // RequestJoinGroupTask. The same button is handed to the task.
        button.setEnabled(false);
        UserSearchActivity userSearchActivity = this.activity;
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(userSearchActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RequestJoinGroupTask(userSearchActivity, this.group, this.input, this.dialog, button, null));
    }
}
