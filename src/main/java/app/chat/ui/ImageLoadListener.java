package app.chat.ui;

import android.widget.ProgressBar;
import android.widget.Toast;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

import com.cysara.changliao.ImagePreviewActivity;

/**
 * Every mode handles load results the same way; the two progress bars may be different views.
 */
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
                // 8 is View.GONE and 0 is Toast.LENGTH_SHORT.
                progressBar.setVisibility(8);
                Toast.makeText(activity, "图片加载失败", 0).show();
                return;
            default:
                progressBar.setVisibility(8);
                Toast.makeText(activity, "图片加载失败", 0).show();
                return;
        }
    }

    @Override
    public final void onSuccess(ImageRequest request, SuccessResult result) {
        switch (mode) {
            case 0:
                // Success hides loadingBar, not progressBar, so progressBar is hidden only on
                // error.
                loadingBar.setVisibility(8);
                return;
            default:
                loadingBar.setVisibility(8);
                return;
        }
    }
}
