package app.chat.ui

import android.widget.Toast
import androidx.media3.common.Z_2
import androidx.media3.common.d0_2
import com.cysara.changliao.VideoPlayerActivity

class VideoPlayerListener(private val activity: VideoPlayerActivity) : d0_2 {
    /**
     * Playback state and playing changes both refresh controls and progress.
     */
    override fun B(playbackState: Int) {
        activity.updateControls()
        activity.updateProgress()
    }

    override fun U(isPlaying: Boolean) {
        activity.updateControls()
        activity.updateProgress()
    }

    /**
     * After a playback error the user gets a toast and a retry control.
     */
    override fun J(error: Z_2) {
        Toast.makeText(activity, "视频播放失败，请检查文件或点击重试", Toast.LENGTH_SHORT).show()
        activity.showRetry(true)
    }
}
