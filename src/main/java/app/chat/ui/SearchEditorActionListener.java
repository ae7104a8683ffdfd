/*
 * Runs a user search from the keyboard. When the IME search action fires on the field, it passes
 * the field's text to UserSearchActivity.searchUsers and reports the event as handled.
 */
package app.chat.ui;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.cysara.changliao.UserSearchActivity;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final UserSearchActivity activity;
    public final TextInputEditText editText;

    public SearchEditorActionListener(UserSearchActivity activity, TextInputEditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // Returning false for any action other than search leaves it to
        // default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        Editable text = this.editText.getText();
        // A null Editable becomes an empty query rather than null, so searchUsers always receives
        // a string. An empty field searches with "".
        String query = text == null ? null : text.toString();
        if (query == null) {
            query = "";
        }
        this.activity.searchUsers(query);
        // Returning true tells the framework the action was consumed.
        return true;
    }
}
