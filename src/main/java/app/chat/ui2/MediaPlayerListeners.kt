package app.chat.ui2

import android.media.MediaPlayer
import android.widget.Toast

/** The voice player is ready: playback starts and the row's ticker runs. */
class PreparedListener(private val holder: MessageViewHolder) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        if (holder.mediaPlayer !== player) return
        holder.preparing = false
        player.start()
        holder.playIcon.text = "■"
        holder.mainHandler.removeCallbacks(holder.progressTicker)
        holder.mainHandler.post(holder.progressTicker)
    }
}

/** Playback reached the end: the row goes back to its idle state. */
class CompletionListener(private val holder: MessageViewHolder) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        if (holder.mediaPlayer !== player) return
        holder.releasePlayer()
        holder.playIcon.text = "▶"
        holder.waveformView.setProgress(0f)
        holder.voiceTimeText.text = ""
    }
}

/** The file cannot be played: the row is reset and the user told. */
class ErrorListener(private val holder: MessageViewHolder) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        if (holder.mediaPlayer === player) {
            holder.releasePlayer()
            holder.playIcon.text = "▶"
            holder.waveformView.setProgress(0f)
        }
        Toast.makeText(holder.itemView.context, "语音播放失败", Toast.LENGTH_SHORT).show()
        return true
    }
}
