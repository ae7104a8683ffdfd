/*
 * Click handler for ImagePreviewActivity views. Every action value, whether 0, 1 or any other,
 * closes the preview by finishing the activity, and the clicked view is not consulted.
 */
package app.chat.ui;

import android.view.View;

import com.cysara.changliao.ImagePreviewActivity;

public final class ImagePreviewClickListener implements View.OnClickListener {
    public final int action;
    public final ImagePreviewActivity activity;

    public ImagePreviewClickListener(ImagePreviewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        ImagePreviewActivity imagePreviewActivity = this.activity;
        // Each branch finishes the activity, so several views can share this class with different
        // action values and still behave the same.
        switch (action) {
            case 0: {
                int flag = ImagePreviewActivity.DEFAULT_INDEX;
                imagePreviewActivity.finish();
                return;
            }
            case 1: {
                int flag = ImagePreviewActivity.DEFAULT_INDEX;
                imagePreviewActivity.finish();
                return;
            }
            default:
                imagePreviewActivity.finish();
                return;
        }
    }
}
