/*
 * Starts a search from the keyboard's search key: on IME_ACTION_SEARCH it passes the query field
 * and the progress and empty-state views to GlobalSearchActivity.search. GlobalSearchTextWatcher
 * calls the same method as the text changes, so typing and the search key share one search
 * routine.
 */
package app.chat.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.cysara.changliao.GlobalSearchActivity;

public final class GlobalSearchEditorListener implements TextView.OnEditorActionListener {
    public final GlobalSearchActivity activity;
    public final TextInputEditText searchField;
    public final View progressView;
    public final TextView emptyView;

    public GlobalSearchEditorListener(GlobalSearchActivity activity, TextInputEditText searchField, View progressView, TextView emptyView) {
        this.activity = activity;
        this.searchField = searchField;
        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The last argument is true here and false from
        // GlobalSearchTextWatcher.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            activity.search(searchField, progressView, emptyView, true);
            // Returning true consumes the key, so the IME does not also run its own default
            // action.
            return true;
        }
        int flags = GlobalSearchActivity.DEFAULT_FLAG;
        return false;
    }
}
