/*
 * Relays Media3 player events to the video activity. State and playing changes both refresh the
 * controls and progress. A playback error shows a short toast and reveals the retry control.
 */
package app.chat.ui

import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.cysara.changliao.VideoPlayerActivity

class VideoPlayerListener(private val activity: VideoPlayerActivity) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        activity.updateControls()
        activity.updateProgress()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        activity.updateControls()
        activity.updateProgress()
    }

    override fun onPlayerError(error: PlaybackException) {
        Toast.makeText(activity, "视频播放失败，请检查文件或点击重试", Toast.LENGTH_SHORT).show()
        activity.showRetry(true)
    }
}
