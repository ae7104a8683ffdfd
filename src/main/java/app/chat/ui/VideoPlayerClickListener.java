/*
 * Click handler for VideoPlayerActivity controls: action 0 closes the player, 1 flips fullscreen,
 * and 2 or any other value toggles playback.
 */
package app.chat.ui;

import android.view.View;

import com.cysara.changliao.VideoPlayerActivity;

public final class VideoPlayerClickListener implements View.OnClickListener {
    public final int action;
    public final VideoPlayerActivity activity;

    public VideoPlayerClickListener(VideoPlayerActivity videoPlayerActivity, int action) {
        this.action = action;
        this.activity = videoPlayerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (action) {
            case 0: {
                videoPlayerActivity.finish();
                return;
            }
            case 1:
                // Passes the negation of the current fullscreen field, so each tap switches to the
                // opposite mode.
                videoPlayerActivity.setFullscreen(!videoPlayerActivity.fullscreen);
                return;
            // Action 2 and the default branch both call togglePlayback, so two controls can share
            // that behaviour.
            case 2: {
                videoPlayerActivity.togglePlayback();
                return;
            }
            default: {
                videoPlayerActivity.togglePlayback();
                return;
            }
        }
    }
}
