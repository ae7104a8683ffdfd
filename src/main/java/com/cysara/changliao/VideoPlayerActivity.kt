/*
 * Plays one video with ExoPlayer on a SurfaceView. startPlayback chooses the source: a local URI
 * or a streamed URL plays at once, while with forceDownload a remote URL plays from the cached
 * file, downloading it first if needed. play() makes a new player each time after releasing the
 * old one. The controls read the player's state through updateControls and updateProgress, and
 * updateProgress reposts itself through the main handler while playing. Fullscreen, position and
 * play state go into the saved instance state and are applied again in onCreate.
 */
package com.cysara.changliao

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import app.chat.ui.ClickDispatcher
import app.chat.ui.ProgressListener
import app.chat.ui.VideoPlayerClickListener
import app.chat.ui.VideoPlayerListener
import app.chat.ui.VideoSeekBarListener
import app.core.LayoutHelper
import app.util.FileCacheUtils
import base.BaseActivity
import java.io.File

/**
 * Plays one video (a local file/content URI, or a server URL) with play/pause, seek, fullscreen
 * (landscape, system bars hidden), retry after an error and save to the gallery. With
 * forceDownload a server URL is first downloaded into the media cache and played from there;
 * otherwise it is streamed.
 */
class VideoPlayerActivity : BaseActivity() {
    /**
     * Null before the first play, during a download, and after releasePlayer.
     */
    @JvmField
    var player: Player? = null

    @JvmField
    var fullscreen = false

    /** True while the user drags the seek bar: progress updates leave the bar alone. */
    @JvmField
    var seeking = false

    /**
     * Falls back to sourceUrl when the extra is blank, so it is never blank past onCreate.
     */
    private var videoUri = ""
    private var sourceUrl = ""
    private var forceDownload = false
    /**
     * True from the start of a download until its callback; while true, togglePlayback does not
     * start a second download.
     */
    private var downloading = false
    /**
     * Last size reported by the player; fitSurface does nothing until it has a positive width and
     * height.
     */
    private var videoSize: VideoSize = VideoSize.UNKNOWN

    /**
     * Main-looper handler, so the progress ticks touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, so removeCallbacks can cancel any tick still pending.
     */
    private val progressTicker = Runnable { updateProgress() }

    private lateinit var container: FrameLayout
    private lateinit var surfaceView: SurfaceView
    private lateinit var loadingBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var retryButton: View
    private lateinit var playPauseButton: TextView
    private lateinit var positionText: TextView
    private lateinit var durationText: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var fullscreenButton: TextView

    /**
     * Kept in a field so releasePlayer can remove this exact listener.
     */
    private val sizeListener = object : Player.Listener {
        override fun onVideoSizeChanged(size: VideoSize) {
            videoSize = size
            fitSurface()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        videoUri = intent.getStringExtra(EXTRA_URI).orEmpty()
        sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL).orEmpty()
        forceDownload = intent.getBooleanExtra(EXTRA_FORCE_DOWNLOAD, false)
        // With neither a URI nor a URL there is nothing to play, so the screen closes before any
        // view is looked up.
        if (videoUri.isBlank() && sourceUrl.isBlank()) {
            finish()
            return
        }
        if (videoUri.isBlank()) videoUri = sourceUrl

        container = findViewById(R.id.videoContainer)
        surfaceView = findViewById(R.id.videoSurface)
        loadingBar = findViewById(R.id.videoLoading)
        statusText = findViewById(R.id.videoStatusText)
        retryButton = findViewById(R.id.videoRetry)
        playPauseButton = findViewById(R.id.videoPlayPause)
        positionText = findViewById(R.id.videoPosition)
        durationText = findViewById(R.id.videoDuration)
        seekBar = findViewById(R.id.videoSeekBar)
        fullscreenButton = findViewById(R.id.videoFullscreen)
        findViewById<TextView>(R.id.videoTitle).text = intent.getStringExtra(EXTRA_TITLE).orEmpty()

        findViewById<View>(R.id.videoClose).setOnClickListener(VideoPlayerClickListener(this, 0))
        fullscreenButton.setOnClickListener(VideoPlayerClickListener(this, 1))
        playPauseButton.setOnClickListener(VideoPlayerClickListener(this, 2))
        // The play button, the retry button and a tap on the video all get the same listener
        // argument.
        retryButton.setOnClickListener(VideoPlayerClickListener(this, 2))
        container.setOnClickListener(VideoPlayerClickListener(this, 2))
        seekBar.setOnSeekBarChangeListener(VideoSeekBarListener(1, this))
        // A local copy saves without downloading; a server video is saved from its URL (or its
        // cached copy).
        val saveSource = if (isRemote(videoUri)) sourceUrl.ifBlank { videoUri } else videoUri
        findViewById<View>(R.id.videoSave).setOnClickListener(ClickDispatcher(13, this, saveSource))
        // Fits the surface again whenever the container is laid out again, as after a rotation.
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitSurface() }
        LayoutHelper.applyInsets(this, listOf(findViewById(R.id.videoTopBar)), findViewById(R.id.videoBottomBar))

        // Fullscreen is applied again before playback starts, so a restored screen asks for
        // landscape at once.
        if (savedInstanceState?.getBoolean(STATE_FULLSCREEN) == true) setFullscreen(true)
        // A first start plays from 0; a restored one resumes at the saved position and play state.
        startPlayback(
            savedInstanceState?.getLong(STATE_POSITION) ?: 0L,
            savedInstanceState?.getBoolean(STATE_PLAYING, true) ?: true
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_FULLSCREEN, fullscreen)
        // Position and play state are saved only while a player exists; during a download onCreate
        // falls back to 0 and playing.
        player?.let {
            outState.putLong(STATE_POSITION, it.currentPosition)
            outState.putBoolean(STATE_PLAYING, it.playWhenReady)
        }
    }

    override fun onStop() {
        super.onStop()
        // Pausing leaves the player prepared, so returning to the screen keeps its position.
        player?.pause()
    }

    override fun onDestroy() {
        // The pending tick is removed before the player is released.
        handler.removeCallbacks(progressTicker)
        releasePlayer()
        super.onDestroy()
    }

    /**
     * Play ↔ pause; after an error it prepares the player again, after the end it starts over.
     */
    fun togglePlayback() {
        // Without a player it starts from 0, unless a download is already running.
        val current = player
        if (current == null) {
            if (!downloading) startPlayback(0L, true)
            return
        }
        when {
            // An error or the idle state needs prepare() again before play() can do anything.
            current.playerError != null || current.playbackState == Player.STATE_IDLE -> {
                showRetry(false)
                current.prepare()
                current.play()
            }
            // After the end, play() alone would not restart, so it seeks to 0 first.
            current.playbackState == Player.STATE_ENDED -> {
                current.seekTo(0L)
                current.play()
            }
            current.isPlaying -> current.pause()
            else -> current.play()
        }
        updateControls()
    }

    fun setFullscreen(enabled: Boolean) {
        fullscreen = enabled
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (enabled) {
            // Follows the sensor between the two landscape directions; UNSPECIFIED below hands
            // orientation back to the system.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        fullscreenButton.text = if (enabled) "退出全屏" else "全屏"
    }

    fun updateControls() {
        val current = player
        playPauseButton.text = when {
            current == null -> "播放"
            current.playbackState == Player.STATE_ENDED -> "重播"
            // Buffering with playWhenReady set counts as playing, so the button offers pause while
            // the video loads.
            current.isPlaying || (current.playWhenReady && current.playbackState == Player.STATE_BUFFERING) -> "暂停"
            else -> "播放"
        }
        // The spinner shows during a download as well as while the player buffers.
        loadingBar.isVisible = downloading || current?.playbackState == Player.STATE_BUFFERING
        statusText.isVisible = downloading
    }

    /**
     * Moves the seek bar and the time labels to the player's position; repeats every half second
     * while playing.
     */
    fun updateProgress() {
        // Clears any pending tick first, so calls from other places do not stack a second
        // repeating tick.
        handler.removeCallbacks(progressTicker)
        val current = player ?: return
        // An unknown or zero duration becomes 0, which sets the bar's max to 0.
        val duration = current.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: 0L
        // Clamped because SeekBar takes an Int; only durations over Int.MAX_VALUE ms are cut.
        seekBar.max = duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        if (!seeking) {
            // Position is clamped to the duration: 5000 ms with an unknown duration puts the bar
            // at 0.
            seekBar.progress = current.currentPosition.coerceIn(0L, duration).toInt()
            positionText.text = formatTime(current.currentPosition)
        }
        durationText.text = formatTime(duration)
        // Once paused, no tick is posted again until something else calls this method.
        if (current.isPlaying) handler.postDelayed(progressTicker, 500L)
    }

    fun showRetry(show: Boolean) {
        retryButton.isVisible = show
        // The retry button replaces the spinner; hiding it leaves the spinner to updateControls.
        if (show) loadingBar.isVisible = false
    }

    private fun startPlayback(position: Long, playWhenReady: Boolean) {
        showRetry(false)
        // Local sources, and remote ones without forceDownload, go straight to the player.
        if (!forceDownload || !isRemote(videoUri)) {
            play(videoUri, position, playWhenReady)
            return
        }
        // A cached copy of the URL skips the download.
        val cached = FileCacheUtils.getCachedFile(this, videoUri)
        if (cached != null) {
            play(Uri.fromFile(cached).toString(), position, playWhenReady)
            return
        }
        downloading = true
        statusText.text = "0%"
        updateControls()
        FileCacheUtils.download(this, videoUri, object : ProgressListener {
            override fun onProgress(url: String, percent: Int) {
                statusText.text = "$percent%"
            }

            override fun onError(url: String, throwable: Throwable) {
            }
        }) { file ->
            downloading = false
            // Returns early when the activity has been destroyed, so no views or player are
            // touched after onDestroy.
            if (isDestroyed) return@download
            updateControls()
            // A null file means the download did not finish; the retry button shows, and
            // togglePlayback starts over because player is still null.
            if (file == null) {
                Toast.makeText(this, "视频下载失败，请重试", Toast.LENGTH_SHORT).show()
                showRetry(true)
            } else {
                play(Uri.fromFile(file).toString(), position, playWhenReady)
            }
        }
    }

    /**
     * Releases any earlier player first, so only one player holds the surface at a time.
     */
    private fun play(uri: String, position: Long, playWhenReady: Boolean) {
        releasePlayer()
        val exoPlayer = ExoPlayer.Builder(this).build()
        exoPlayer.setVideoSurfaceView(surfaceView)
        exoPlayer.addListener(VideoPlayerListener(this))
        exoPlayer.addListener(sizeListener)
        // An existing absolute path becomes a file URI; anything else is passed through
        // FileCacheUtils.resolveUrl.
        val target = if (uri.startsWith("/") && File(uri).exists()) Uri.fromFile(File(uri)).toString() else FileCacheUtils.resolveUrl(uri)
        // Playback starts at the given position rather than at 0.
        exoPlayer.setMediaItem(MediaItem.fromUri(target), position)
        exoPlayer.playWhenReady = playWhenReady
        exoPlayer.prepare()
        player = exoPlayer
        updateControls()
        // Draws the controls and starts the ticks at once, before the player reports any state.
        updateProgress()
    }

    private fun releasePlayer() {
        player?.let {
            it.removeListener(sizeListener)
            it.release()
        }
        player = null
    }

    /** Sizes the surface to the video's aspect ratio, fitted into the screen. */
    private fun fitSurface() {
        val size = videoSize
        val boxWidth = container.width
        val boxHeight = container.height
        if (size.width <= 0 || size.height <= 0 || boxWidth <= 0 || boxHeight <= 0) return
        // Width over height with the pixel ratio: 1920×1080 at ratio 1 gives 1.78; in a 1080×2000
        // box that is 1080×607. In a 2000×1000 box the height 1125 is too tall, so it becomes
        // 1777×1000.
        val aspect = size.width * size.pixelWidthHeightRatio / size.height
        var width = boxWidth
        var height = (boxWidth / aspect).toInt()
        if (height > boxHeight) {
            height = boxHeight
            width = (boxHeight * aspect).toInt()
        }
        val params = surfaceView.layoutParams
        // The layout params are set only when the size changed, so an unchanged size does not
        // request another layout.
        if (params.width != width || params.height != height) {
            params.width = width
            params.height = height
            surfaceView.layoutParams = params
        }
    }

    /**
     * Anything that is not file:, content: or an existing absolute path counts as remote,
     * including a path that does not exist.
     */
    private fun isRemote(uri: String): Boolean =
        !uri.startsWith("file:") && !uri.startsWith("content:") && !(uri.startsWith("/") && File(uri).exists())

    companion object {
        const val EXTRA_URI = "video_uri"
        const val EXTRA_TITLE = "video_title"
        const val EXTRA_FORCE_DOWNLOAD = "force_download"
        const val EXTRA_SOURCE_URL = "source_url"
        // Keys of the saved instance state; onCreate reads them back.
        private const val STATE_POSITION = "position"
        private const val STATE_PLAYING = "playing"
        private const val STATE_FULLSCREEN = "fullscreen"

        /**
         * [uri] is what to play (usually the cached file), [sourceUrl] the video's server URL.
         */
        @JvmStatic
        fun createIntent(context: Context, uri: String, title: String, forceDownload: Boolean, sourceUrl: String): Intent =
            Intent(context, VideoPlayerActivity::class.java)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FORCE_DOWNLOAD, forceDownload)
                .putExtra(EXTRA_SOURCE_URL, sourceUrl)

        /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
        @JvmStatic
        fun formatTime(millis: Long): String {
            // Negative times count as 0; 65000 gives "1:05" and 3725000 gives "1:02:05".
            val totalSeconds = (millis.coerceAtLeast(0L) / 1000L)
            val hours = totalSeconds / 3600
            val minutes = totalSeconds % 3600 / 60
            val seconds = totalSeconds % 60
            return if (hours > 0) {
                "%d:%02d:%02d".format(hours, minutes, seconds)
            } else {
                "%d:%02d".format(minutes, seconds)
            }
        }
    }
}
