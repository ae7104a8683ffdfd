package app.chat.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cysara.changliao.ChatActivity;

public final class ChatEditorActionListener implements TextView.OnEditorActionListener {
    public final ChatActivity activity;

    public ChatEditorActionListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        int flags = ChatActivity.INIT_FLAG;
        // Returning true consumes the send action, and other actions fall
        // through to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            activity.sendMessage();
            return true;
        }
        return false;
    }
}
