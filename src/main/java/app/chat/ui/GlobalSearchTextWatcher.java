/*
 * Reruns the global search on every text change by calling GlobalSearchActivity.search with the
 * field and its progress and empty-state views. Only onTextChanged does any work, and the before
 * and after hooks are left empty. TextWatcher also fires for programmatic setText calls, so
 * changing the field from code starts a search too.
 */
package app.chat.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.cysara.changliao.GlobalSearchActivity;

public final class GlobalSearchTextWatcher implements TextWatcher {
    public final GlobalSearchActivity activity;
    public final TextInputEditText searchField;
    public final View progressView;
    public final TextView emptyView;

    public GlobalSearchTextWatcher(GlobalSearchActivity activity, TextInputEditText searchField, View progressView, TextView emptyView) {
        this.activity = activity;
        this.searchField = searchField;
        this.progressView = progressView;
        this.emptyView = emptyView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {}

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        activity.search(searchField, progressView, emptyView, false);
    }
}
