/*
 * Holds the views of one chat message row and the behaviour behind them: text with tappable links
 * and mentions, a grid of up to nine pictures or videos, the long-press menu, voice playback and
 * opening of videos. Taps and long presses go to small listener and dispatcher objects. These get
 * this holder, the message and the shared MessageAdapter, which keeps state across rows such as
 * the downloading URLs, pinned event ids, mention names and current user. Voice playback state
 * lives on the holder: playAudio only runs while playingEventId still names the message, and
 * releasePlayer clears the player, that id and the preparing flag together. Relative media paths
 * become full URLs through resolveUrl before they are loaded or opened.
 */
package app.chat.ui2

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.chat.ui.ClickActionHandler
import androidx.core.text.util.LinkifyCompat
import app.util.FileCacheUtils
import com.cysara.changliao.VideoPlayerActivity
import callbacks.VideoThumbnailCallback
import com.cysara.changliao.R
import com.cysara.changliao.ui.AudioWaveformView
import app.chat.ui.ClickDispatcher
import handlers.PercentProgressListener
import coil.Coil
import coil.request.ImageRequest
import app.model.ChatMessage
import androidx.recyclerview.widget.RecyclerView
import tasks.VoicePlaybackTicker
import app.api.ApiConfig
import java.io.File

/**
 * Each callback takes the message that the chosen action applies to.
 */
class MessageViewHolder(
    val adapter: MessageAdapter,
    itemView: View,
    val onReply: (ChatMessage) -> Unit,
    val onQuotedClick: (ChatMessage) -> Unit,
    val onRetry: (ChatMessage) -> Unit,
    val onCopy: (ChatMessage) -> Unit,
    val onForward: (ChatMessage) -> Unit,
    val onRecall: (ChatMessage) -> Unit,
    val onDelete: (ChatMessage) -> Unit,
    val onContact: (ChatMessage) -> Unit,
    val onRedPacket: (ChatMessage) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    val bubbleLayout: LinearLayout = itemView.findViewById(R.id.bubbleLayout)
    val contentText: TextView = itemView.findViewById(R.id.contentText)
    val statusIcon: ImageView = itemView.findViewById(R.id.statusIcon)
    val timestampText: TextView = itemView.findViewById(R.id.timeText)
    val nameText: TextView = itemView.findViewById(R.id.nameText)
    val avatarImage: ImageView = itemView.findViewById(R.id.avatarImage)
    val mediaContainer: View = itemView.findViewById(R.id.mediaContainer)
    val playIcon: TextView = itemView.findViewById(R.id.playIcon)
    val mediaGrid: GridLayout = itemView.findViewById(R.id.mediaGrid)
    val captionText: TextView = itemView.findViewById(R.id.captionText)
    val selectionBackground: View = itemView.findViewById(R.id.selectionBackground)
    val durationText: TextView = itemView.findViewById(R.id.durationText)
    val waveformView: AudioWaveformView = itemView.findViewById(R.id.audioWaveformView)
    val voiceContainer: View = itemView.findViewById(R.id.voiceContainer)
    val voiceTimeText: TextView = itemView.findViewById(R.id.voiceTimeText)
    val voiceDurationText: TextView = itemView.findViewById(R.id.voiceDurationText)
    val replyBar: View = itemView.findViewById(R.id.replyBar)
    val replyText: TextView = itemView.findViewById(R.id.replyText)
    val quoteBar: View = itemView.findViewById(R.id.quoteBar)
    val footerView: View = itemView.findViewById(R.id.footerText)
    val recallText: TextView = itemView.findViewById(R.id.recallText)
    val redPacketIcon: ImageView = itemView.findViewById(R.id.redPacketIcon)
    val redPacketTitle: TextView = itemView.findViewById(R.id.redPacketTitle)
    val redPacketSubtitle: TextView = itemView.findViewById(R.id.redPacketSubtitle)
    val redPacketView: View = itemView.findViewById(R.id.redPacketLayout)
    val redPacketAmountText: TextView = itemView.findViewById(R.id.redPacketAmountText)
    val redPacketNoteText: TextView = itemView.findViewById(R.id.redPacketNoteText)
    /**
     * Main-thread handler that schedules progressTicker; releasePlayer removes any pending ticker
     * from it.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val progressTicker = VoicePlaybackTicker(28, this)
    /**
     * Player for the voice message this row is playing, or null when nothing plays. playAudio sets
     * it before preparation starts, so releasePlayer can release it even while it is still
     * preparing.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Event id of the voice message this row should play. playAudio ignores a request for any
     * other id, which drops a late request after playback was stopped (releasePlayer sets this to
     * null) or switched to another message.
     */
    var playingEventId: String? = null
    var preparing = false

    val avatarText: TextView = itemView.findViewById(R.id.avatarText)
    val mediaImage: ImageView = itemView.findViewById(R.id.mediaImage)
    val replyBarText: TextView = itemView.findViewById(R.id.replyBarText)
    val localStateView: View = itemView.findViewById(R.id.localStateView)
    val localStateText: TextView = itemView.findViewById(R.id.localStateText)
    val sendingProgress: ProgressBar = itemView.findViewById(R.id.sendingProgress)
    val contactCard: View = itemView.findViewById(R.id.contactCard)
    val contactAvatarImage: ImageView = itemView.findViewById(R.id.contactAvatarImage)
    val contactNameText: TextView = itemView.findViewById(R.id.contactNameText)
    val contactIdText: TextView = itemView.findViewById(R.id.contactIdText)
    val contactInitialText: TextView = itemView.findViewById(R.id.contactInitialText)

    /** Opens the meeting an invite card names. */
    fun openMeeting(roomId: String, meetingId: String) {
        ClickDispatcher(15, this, roomId to meetingId).onClick(itemView)
    }

    /** A picture of this row finished loading; the adapter's owner may keep the list anchored. */
    fun notifyMediaLoaded(message: ChatMessage) {
        adapter.onMediaLoaded?.invoke(message)
    }

    /** Tap on the row's picture or video: videos download and play, pictures open the preview. */
    fun openMedia(message: ChatMessage, url: String) {
        app.clicks.ClickDispatcher(6, message, this, url, adapter).onClick(mediaContainer)
    }

    /** Play button of a voice message: starts, or stops, its playback. */
    fun toggleVoice(message: ChatMessage, url: String) {
        ClickActionHandler(url, this, message, 5).onClick(playIcon)
    }

    fun playAudio(message: ChatMessage, audioFile: File) = playAudio(this, message, audioFile)

    /**
     * Takes sizes in dp and converts them to pixels with the screen density; for example 88 dp at
     * density 2.75 gives 242 px, truncated by toInt.
     */
    fun setMediaSize(widthDp: Int, heightDp: Int) {
        val density = itemView.resources.displayMetrics.density
        val params = mediaContainer.layoutParams
        params.width = (widthDp * density).toInt()
        params.height = (heightDp * density).toInt()
        mediaContainer.layoutParams = params
    }

    fun showMenu(imageUrl: String, message: ChatMessage) {
        // Entries are added in a fixed order: reply, save image and forward, then the pin or unpin
        // label if there is one, then recall only while isRecallable allows it, and delete last.
        val baseItems = mutableListOf("回复", "保存图片", "转发")
        pinMenuLabel(message)?.let { baseItems.add(it) }
        if (isRecallable(message)) baseItems.add("撤回")
        baseItems.add("删除")
        // The listener gets the same list the dialog shows, because the optional entries shift the
        // positions of the entries after them.
        AlertDialog.Builder(itemView.context)
            .setItems(baseItems.toTypedArray(), MessageMenuListener(baseItems, this, message, imageUrl, adapter))
            .show()
    }

    /**
     * Links come from three sources in priority order: markdown-style links, then the URL regex,
     * then Android's Linkify. A lower source is dropped wherever it overlaps a higher one, and
     * every kept link becomes an ActionSpan carrying its target.
     */
    fun buildLinkedText(text: String, isSelf: Boolean): SpannableString {
        val spannable = SpannableString(text)
        LinkifyCompat.addLinks(spannable, Linkify.WEB_URLS)
        
        // For markdown matches the span covers the whole match, while the target is the second
        // capture group, so the visible label is the tappable part.
        val markdownMatches = LinkRegexes.markdown.findAll(text).mapNotNull { Triple(it.range.first, it.range.last + 1, it.groupValues[2]) }.toList()
        val urlMatches = LinkRegexes.url.findAll(text).mapNotNull { match ->
            val isDup = markdownMatches.any { md -> match.range.first < md.second && (match.range.last + 1) > md.first }
            if (isDup) null else Triple(match.range.first, match.range.last + 1, match.value)
        }.toList()
        val allLinks = (markdownMatches + urlMatches).sortedBy { it.first }
        
        // Linkify's own URLSpans are read and removed so that only ActionSpans stay on the text;
        // their ranges are kept for the overlap filter below.
        val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java).map { Triple(spannable.getSpanStart(it), spannable.getSpanEnd(it), it.url).also { _ -> spannable.removeSpan(it) } }
        val nativeLinksFiltered = urlSpans.filter { nl ->
            val isDup = allLinks.any { ne -> nl.first < ne.second && nl.second > ne.first }
            !isDup
        }
        val finalLinks = allLinks + nativeLinksFiltered
        finalLinks.forEach { spannable.setSpan(ActionSpan(this, it.third), it.first, it.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        val mentionColor = itemView.context.getColor(if (isSelf) R.color.self_bubble_text else R.color.other_bubble_text)
        // A mention is @ followed by letters, digits, underscore, asterisk, dot or hyphen.
        val mentionMatches = Regex("@[\\p{L}\\p{N}_*.-]+").findAll(text)
        for (match in mentionMatches) {
            // Mentions inside a link, such as an @ within a URL, are left unstyled.
            val overlaps = if (finalLinks.isNotEmpty()) {
                finalLinks.any { it.first < match.range.last + 1 && it.second > match.range.first }
            } else false
            if (!overlaps) {
                val mentionText = match.value.removePrefix("@")
                // Only names found in adapter.mentionNames get bold coloured text and a tap
                // action; any other @word stays plain. The colour follows the bubble side given by
                // isSelf.
                if (adapter.mentionNames.contains(mentionText)) {
                    spannable.setSpan(ForegroundColorSpan(mentionColor), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(StyleSpan(Typeface.BOLD), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(ActionSpan(mentionText, adapter), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return spannable
    }

    /**
     * Lays out picture and video cells in mediaGrid, at most nine. One item uses one column, two
     * or four use two columns, and any other count uses three. Five items, for instance, give
     * three columns and (5 + 2) / 3 = 2 rows, so the container becomes 3·88 + 2·2 = 268 by 2·88 +
     * 2 = 178 dp.
     */
    fun bindImages(message: ChatMessage, imageUrls: List<String>) {
        val density = itemView.resources.displayMetrics.density
        val items = message.images ?: emptyList()
        // An empty list still counts as one, so the container is sized for a single cell although
        // no cell is added.
        val itemCount = imageUrls.size.coerceAtLeast(1)
        val displayedCount = itemCount.coerceAtMost(9)
        val columns = when {
            displayedCount == 1 -> 1
            displayedCount == 2 || displayedCount == 4 -> 2
            else -> 3
        }
        val size = (88 * density).toInt()
        val gap = (2 * density).toInt()
        // Ceiling division: 7 items in 3 columns need (7 + 2) / 3 = 3 rows.
        val rows = (displayedCount + columns - 1) / columns
        mediaGrid.columnCount = columns
        mediaGrid.rowCount = rows
        setMediaSize(columns * 88 + (columns - 1) * 2, rows * 88 + (rows - 1) * 2)
        imageUrls.take(9).forEachIndexed { index, imageUrl ->
            val resolvedUrl = resolveUrl(imageUrl)
            // Metadata is matched to URLs by position; a missing entry leaves the mime type empty
            // and the thumbnail URL null.
            val item = items.getOrNull(index)
            val mimeType = item?.mimeType ?: ""
            // An item counts as video by its mime type or by a URL ending in .mp4, .mov or /video.
            val isVideo = mimeType.contains("video/") || imageUrl.endsWith(".mp4") || imageUrl.endsWith(".mov") || imageUrl.endsWith("/video")
            
            val frame = FrameLayout(itemView.context).apply {
                val params = GridLayout.LayoutParams().apply {
                    width = size
                    height = size
                    rowSpec = GridLayout.spec(index / columns)
                    columnSpec = GridLayout.spec(index % columns)
                    // Half the gap on every side of each cell adds up to one full gap between
                    // neighbouring cells.
                    val margin = gap / 2
                    setMargins(margin, margin, margin, margin)
                }
                layoutParams = params
            }
            
            val imageView = ImageView(itemView.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }
            
            val resolvedThumbnailUrl = item?.thumbnailUrl?.takeIf { it.isNotBlank() }?.let { resolveUrl(it) }
            if (isVideo) {
                // The resolved URL is stored as the view's tag and is also handed to
                // loadVideoThumbnail as its tag argument.
                imageView.tag = resolvedUrl
                loadVideoThumbnail(imageView, resolvedUrl, resolvedUrl, resolvedThumbnailUrl)
            } else {
                Coil.imageLoader(imageView.context).enqueue(ImageRequest.Builder(imageView.context).apply {
                    data(resolvedUrl)
                    target(imageView)
                    crossfade(false)
                    placeholder(android.R.drawable.ic_menu_gallery)
                    error(android.R.drawable.ic_menu_report_image)
                }.build())
            }
            frame.addView(imageView)
            
            if (isVideo) {
                val overlay = TextView(itemView.context).apply {
                    // Remote videos not yet cached show a download arrow instead of a play sign
                    text = if (resolvedUrl.startsWith("http") && FileCacheUtils.getCachedFile(itemView.context, resolvedUrl) == null) "↓" else "▶"
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    textSize = 18f
                    setBackgroundResource(R.drawable.bg_play_button)
                    val btnSize = (56 * density).toInt()
                    layoutParams = FrameLayout.LayoutParams(btnSize, btnSize, Gravity.CENTER)
                }
                frame.addView(overlay)
            }
            
            // The click listener gets the whole URL list and metadata, not just this cell's. Only
            // picture cells also get a long-press listener; video cells do not.
            frame.setOnClickListener(MediaClickListener(isVideo, this, resolvedUrl, message, frame, imageUrls, items))
            if (!isVideo) {
                frame.setOnLongClickListener(LongPressListener(this, message, resolvedUrl, 1))
            }
            mediaGrid.addView(frame)
            
            // With more than nine items, the ninth cell is replaced by a dimmed "+N" label in the
            // same grid position, where N counts the hidden items: twelve items show "+3". Tapping
            // the label passes the full URL list on.
            if (index == 8 && itemCount > 9) {
                val moreOverlay = TextView(itemView.context).apply {
                    text = "+${itemCount - 9}"
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    textSize = 18f
                    setBackgroundColor(-0x78000000)
                    layoutParams = frame.layoutParams
                    setOnClickListener(ClickDispatcher(14, this@MessageViewHolder, imageUrls))
                }
                mediaGrid.removeView(frame)
                mediaGrid.addView(moreOverlay)
            }
        }
    }

    /**
     * One shared listener is set on the bubble and every other part of the row, so a long press
     * anywhere in the row starts the same action.
     */
    fun bindLongClickListeners(message: ChatMessage) {
        val longClickListener = LongPressListener(message, adapter, this)
        listOf(
            bubbleLayout, timestampText, mediaContainer, selectionBackground,
            footerView, redPacketView, voiceContainer, itemView
        ).forEach { it.setOnLongClickListener(longClickListener) }
    }

    /**
     * A message can be recalled only when it is the user's own, already sent (no local state and
     * no "local-" id), not a notice or red packet, and at most 120 000 ms old.
     * adapter.allActionsEnabled skips every check. A message without a timestamp cannot be
     * recalled.
     */
    fun isRecallable(message: ChatMessage): Boolean {
        if (adapter.allActionsEnabled) {
            return true
        }
        if (message.msgtype == "m.notice" || message.msgtype == "m.red_packet" || message.localState != null || message.eventId.startsWith("local-")) {
            return false
        }
        // The sender is compared against both the user id and the user name.
        if (message.sender != adapter.currentUserId && message.sender != adapter.currentUserName) {
            return false
        }
        val timestamp = message.timestamp ?: return false
        // Timestamps below 10^10 are in seconds
        val eventTimeMs = if (timestamp < 10_000_000_000L) timestamp * 1000L else timestamp
        return System.currentTimeMillis() - eventTimeMs <= 120_000L
    }

    /**
     * Returns the pin or unpin label depending on adapter.pinnedEventIds. Messages that are still
     * local return null and so get no pin entry.
     */
    fun pinMenuLabel(message: ChatMessage): String? {
        if (message.localState == null && !message.eventId.startsWith("local-")) {
            return if (adapter.pinnedEventIds.contains(message.eventId)) "取消置顶" else "置顶"
        }
        return null
    }

    /**
     * Opens a video. Non-HTTP URLs go straight to the player, cached remote files open from their
     * cache file, and anything else is downloaded first while progressView shows the percentage. A
     * URL already in adapter.downloadingUrls is ignored, so repeated taps do not start a second
     * download.
     */
    fun openMedia(url: String, filename: String, forceDownload: Boolean, progressView: TextView?) {
        if (adapter.downloadingUrls.contains(url)) {
            return
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            itemView.context.startActivity(VideoPlayerActivity.createIntent(itemView.context, url, filename, forceDownload, url))
            return
        }
        val cachedFile = FileCacheUtils.getCachedFile(itemView.context, url)
        if (cachedFile != null) {
            // The player gets the file URI to play and the original remote URL as the last
            // argument.
            itemView.context.startActivity(VideoPlayerActivity.createIntent(itemView.context, Uri.fromFile(cachedFile).toString(), filename, forceDownload, url))
        } else {
            // The view is tagged with the URL and its current text size is saved. Both go, with
            // the URL, to the progress listener and VideoDownloadCallback.
            progressView?.tag = url
            val originalTextSize = progressView?.textSize
            progressView?.text = "0%"
            progressView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // The URL is marked before the download starts, so the guard above catches taps made
            // while it runs.
            adapter.downloadingUrls.add(url)
            FileCacheUtils.download(itemView.context, url, PercentProgressListener(progressView, url, 1), VideoDownloadCallback(adapter, url, progressView, originalTextSize, this, filename, forceDownload))
        }
    }

    fun releasePlayer() {
        // The pending ticker is removed before release so it cannot run against a released
        // player.
        mainHandler.removeCallbacks(progressTicker)
        // runCatching keeps an exception from release from stopping the reset below, so the holder
        // ends with no player, no playing id and the play sign shown.
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        playingEventId = null
        preparing = false
        playIcon.text = "▶"
    }

    companion object {
        @JvmStatic
        fun playAudio(holder: MessageViewHolder, message: ChatMessage, audioFile: File) {
            // Playback may have been stopped or moved to another message since the request was
            // made; the request is then dropped.
            if (holder.playingEventId != message.eventId) {
                return
            }
            val player = MediaPlayer()
            // The player is stored before prepareAsync so releasePlayer can reach a player that is
            // still preparing.
            holder.mediaPlayer = player
            player.setDataSource(audioFile.absolutePath)
            player.setOnPreparedListener(PreparedListener(holder))
            player.setOnCompletionListener(CompletionListener(holder))
            player.setOnErrorListener(ErrorListener(holder))
            player.prepareAsync()
        }

        @JvmStatic
        fun loadVideoThumbnail(imageView: ImageView, videoUrl: String, tag: String?, thumbnailUrl: String?) {
            if (!thumbnailUrl.isNullOrBlank()) {
                Coil.imageLoader(imageView.context).enqueue(ImageRequest.Builder(imageView.context).apply {
                    data(thumbnailUrl)
                    target(imageView)
                    crossfade(false)
                    placeholder(android.R.drawable.ic_menu_gallery)
                    // If the thumbnail URL fails to load, a play icon is shown instead.
                    error(android.R.drawable.ic_media_play)
                }.build())
                return
            }
            imageView.setImageResource(android.R.drawable.ic_menu_gallery)
            val cachedFile = FileCacheUtils.getCachedThumbnail(imageView.context, videoUrl)
            if (cachedFile != null) {
                Coil.imageLoader(imageView.context).enqueue(ImageRequest.Builder(imageView.context).apply {
                    data(cachedFile)
                    target(imageView)
                    crossfade(false)
                }.build())
            } else {
                // The condition groups as (not remote) or (cached), because && binds tighter than
                // ||.
                if (!videoUrl.startsWith("http://") && !videoUrl.startsWith("https://") || FileCacheUtils.getCachedFile(imageView.context, videoUrl) != null) {
                    FileCacheUtils.loadThumbnail(
                        imageView.context,
                        videoUrl,
                        VideoThumbnailCallback(7, imageView, tag)
                    )
                }
            }
        }

        @JvmStatic
        fun nameFromUserId(userId: String?): String? {
            if (userId.isNullOrBlank()) {
                return null
            }
            var result = userId
            if (result.startsWith("@") && result.contains(':')) {
                result = result.substring(1, result.indexOf(':'))
            }
            return result
        }

        @JvmStatic
        fun resolveUrl(url: String): String {
            return if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("content://") || url.startsWith("file://") || url.startsWith("android.resource://")) {
                url
            } else {
                "${ApiConfig.baseUrl.trimEnd('/')}/${url.trimStart('/')}"
            }
        }
    }
}
