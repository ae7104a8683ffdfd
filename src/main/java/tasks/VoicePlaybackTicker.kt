package tasks

import app.chat.ui2.MessageViewHolder

/**
 * Kind 28: the voice playback ticker of a message row. While the row's player runs it moves the
 * waveform and the elapsed time, and posts itself again; it stops once playback has ended.
 */
class VoicePlaybackTicker(
    @JvmField val kind: Int,
    @JvmField val holder: MessageViewHolder,
) : Runnable {
    override fun run() {
        val player = holder.mediaPlayer ?: return
        val playing = runCatching { player.isPlaying }.getOrDefault(false)
        if (!playing) return
        val duration = runCatching { player.duration }.getOrDefault(0).coerceAtLeast(1)
        val position = runCatching { player.currentPosition }.getOrDefault(0)
        holder.waveformView.setProgress(position.toFloat() / duration)
        val seconds = position / 1000
        holder.voiceTimeText.text = "%d:%02d".format(seconds / 60, seconds % 60)
        holder.mainHandler.postDelayed(this, 100L)
    }
}
