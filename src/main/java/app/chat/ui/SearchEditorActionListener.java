package app.chat.ui;

import android.text.Editable;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.cysara.changliao.UserSearchActivity;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final UserSearchActivity activity;
    public final TextInputEditText editText;

    public SearchEditorActionListener(UserSearchActivity userSearchActivity, TextInputEditText textInputEditText) {
        this.activity = userSearchActivity;
        this.editText = textInputEditText;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        int i = UserSearchActivity.DEFAULT_FLAG;
        // 3 is EditorInfo.IME_ACTION_SEARCH. Returning false for any other action leaves it to
        // default handling.
        if (actionId != 3) {
            return false;
        }
        Editable text = this.editText.getText();
        // A null Editable becomes an empty query, so searchUsers never receives null.
        String query = text == null ? null : text.toString();
        if (query == null) {
            query = "";
        }
        this.activity.searchUsers(query);
        // Returning true marks the search action as consumed.
        return true;
    }
}
