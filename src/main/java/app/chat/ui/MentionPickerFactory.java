package app.chat.ui;

import com.cysara.changliao.MentionPickerActivity;

import app.data.ChatService;

import base.BaseActivity;

import kotlin.jvm.functions.Function0;

/**
 * Mode 0 builds a new ChatService on each call; any other mode returns the screen density as a
 * boxed Float.
 */
public final class MentionPickerFactory implements Function0 {
    public final int mode;
    public final MentionPickerActivity activity;

    public MentionPickerFactory(MentionPickerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        BaseActivity baseActivity = this.activity;
        switch (mode) {
            case 0:
                {
                    return new ChatService(baseActivity);
                }
            default:
                {
                    return baseActivity.getResources().getDisplayMetrics().density;
                }
        }
    }
}
