/*
 * Keeps a "current / total" label in step with a ViewPager2 by rewriting it whenever a page is
 * selected.
 */
package app.chat.ui;

import android.widget.TextView;

import java.util.ArrayList;

import androidx.viewpager2.widget.ViewPager2;

public final class PageCounterListener extends ViewPager2.OnPageChangeCallback {
    public final TextView counter;
    public final ArrayList items;

    public PageCounterListener(TextView counter, ArrayList items) {
        this.counter = counter;
        this.items = items;
    }

    @Override // androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
    public final void onPageSelected(int position) {
        // position is zero-based, hence the +1: the first of 5 items shows "1 / 5". The total is
        // read again on each call.
        this.counter.setText((position + 1) + " / " + this.items.size());
    }
}
