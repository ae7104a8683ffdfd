/*
 * Click handling for UserDetailActivity, with a single class keyed by action. Coroutine work
 * launches in the activity's lifecycle scope, so it is tied to the activity's lifetime.
 */
package app.chat.ui;

import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.LifecycleOwnerKt;

import com.cysara.changliao.UserDetailActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import androidx.appcompat.app.AlertDialog;

/**
 * One listener serves several views, and action picks the behaviour: 0 closes the screen, 1
 * launches UserDetailTask, 2 opens the remark dialog, and any other value launches
 * AddFriendTask.
 */
public final class UserDetailClickListener implements View.OnClickListener {
    public final int action;
    public final UserDetailActivity activity;

    public UserDetailClickListener(UserDetailActivity userDetailActivity, int action) {
        this.action = action;
        this.activity = userDetailActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        UserDetailActivity userDetailActivity = this.activity;
        switch (action) {
            case 0: {
                userDetailActivity.finish();
                return;
            }
            case 1: {
                // Each click launches a new UserDetailTask in the activity's lifecycle scope,
                // which cancels it along with the activity.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(userDetailActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UserDetailTask(userDetailActivity, null));
                return;
            }
            case 2:
                // The remark dialog opens only for a positive userId. For 0 or a negative id the
                // tap does nothing.
                if (userDetailActivity.userId > 0L) {
                    // The EditText is created for each dialog and handed to RemarkSaveListener, so
                    // the save handler gets the same field the user typed in.
                    EditText editText = new EditText(userDetailActivity);
                    editText.setHint("输入备注名称");
                    editText.setMaxLines(1);
                    new AlertDialog.Builder(userDetailActivity).setTitle("好友备注").setView(editText).setNegativeButton("取消", null).setPositiveButton("保存", new RemarkSaveListener(userDetailActivity, editText)).show();
                    return;
                }
                return;
            default: {
                // Like action 1, this starts a new coroutine per click in the activity's lifecycle
                // scope.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(userDetailActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AddFriendTask(userDetailActivity, null));
                return;
            }
        }
    }
}
