package app.chat.ui;

import android.widget.TextView;

import java.util.ArrayList;

import androidx.viewpager2.widget.ViewPager2;

public final class PageCounterListener extends ViewPager2.OnPageChangeCallback {
    public final TextView counter;
    public final ArrayList items;

    public PageCounterListener(TextView textView, ArrayList arrayList) {
        this.counter = textView;
        this.items = arrayList;
    }

    @Override // pager.PageChangeCallback
    public final void onPageSelected(int i) {
        // The position is zero-based, so position 0 of 5 items shows "1 / 5". The size is read on
        // every call.
        this.counter.setText((i + 1) + " / " + this.items.size());
    }
}
