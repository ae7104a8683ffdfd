package app.chat.ui;

import android.view.View;

import g2.BaseMessageHolder;

/**
 * Adds nothing to BaseMessageHolder; it only passes the item view up.
 */
public final class ViewHolder extends BaseMessageHolder {
    public ViewHolder(View view) {
        super(view);
    }
}
