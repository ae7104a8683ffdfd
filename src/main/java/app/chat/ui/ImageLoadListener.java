/*
 * Reacts to a Coil image request in the image preview. On failure it hides progressBar and shows a
 * load-failed toast, and on success it hides loadingBar. The two outcomes touch different bars,
 * which come in through separate constructor arguments. mode selects a branch, but both branches
 * of each callback do the same thing.
 */
package app.chat.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

import com.cysara.changliao.ImagePreviewActivity;

public final class ImageLoadListener implements ImageRequest.Listener {
    public final int mode;
    public final ProgressBar progressBar;
    public final ImagePreviewActivity activity;
    public final ProgressBar loadingBar;

    public ImageLoadListener(ProgressBar progressBar, ImagePreviewActivity activity, ProgressBar loadingBar, int mode) {
        this.mode = mode;
        this.progressBar = progressBar;
        this.activity = activity;
        this.loadingBar = loadingBar;
    }

    @Override
    public final void onError(ImageRequest request, ErrorResult result) {
        switch (mode) {
            case 0:
                // The bar is hidden before the toast so the spinner does not stay up after a
                // failed load.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
                return;
            default:
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, "图片加载失败", Toast.LENGTH_SHORT).show();
                return;
        }
    }

    @Override
    public final void onSuccess(ImageRequest request, SuccessResult result) {
        switch (mode) {
            case 0:
                loadingBar.setVisibility(View.GONE);
                return;
            default:
                loadingBar.setVisibility(View.GONE);
                return;
        }
    }
}
