/*
 * Seek bar listener with two modes chosen by action. With 0, target is a Function1 that receives
 * every progress value, and the touch callbacks do nothing. With any other value, target is a
 * VideoPlayerActivity. The seeking flag is set while the thumb is held, and the position label
 * follows user drags. On release, the player seeks to the bar's progress and then progress is
 * refreshed.
 */
package app.chat.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.cysara.changliao.R;
import com.cysara.changliao.VideoPlayerActivity;

import kotlin.jvm.functions.Function1;

public final class VideoSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int action;
    public final Object target;

    public VideoSeekBarListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    private final void onSeekStarted(SeekBar seekBar) {
    }

    private final void onSeekStopped(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int action = this.action;
        Object target = this.target;
        switch (action) {
            case 0:
                ((Function1) target).invoke(Integer.valueOf(progress));
                return;
            default:
                // Only user drags update the label, and programmatic progress changes skip it.
                if (fromUser) {
                    VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) target;
                    ((TextView) videoPlayerActivity.findViewById(R.id.videoPosition)).setText(VideoPlayerActivity.formatTime(progress));
                    return;
                }
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.action) {
            case 0:
                return;
            default:
                ((VideoPlayerActivity) this.target).seeking = true;
                return;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.action) {
            case 0:
                return;
            default:
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) this.target;
                videoPlayerActivity.seeking = false;
                Player player = videoPlayerActivity.player;
                if (player != null) {
                    // A null seekBar seeks to 0. Progress goes straight to seekTo, so the bar must
                    // be in milliseconds, the same units formatTime is given above.
                    player.seekTo(seekBar == null ? 0 : seekBar.getProgress());
                }
                // updateProgress runs even when there is no player.
                videoPlayerActivity.updateProgress();
                return;
        }
    }
}
