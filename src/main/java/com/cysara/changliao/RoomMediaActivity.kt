/*
 * Shows a room's media as a paged list chosen by the media_type extra: images and videos get a
 * 4-column grid, other types a single-column list. loadMore guards on the loading, hasMore and
 * refreshPending flags, then launches the loader coroutine; refreshUi maps the same flags and the
 * item count onto the spinner, empty, footer and retry views. Scrolling near the end, or tapping
 * retry or the empty view, asks for the next page. Taps go to onMediaClicked, which plays videos
 * from cache or after a download, previews images across all loaded image messages, and otherwise
 * opens the chat at that event.
 */
package com.cysara.changliao

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import app.chat.ui.ChatEventDispatcher
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import app.util.FileCacheUtils
import app.chat.ui.DownloadCallback
import app.chat.ui.MultiTypeAdapter
import app.chat.ui.ProgressListener
import app.core.LayoutHelper
import app.data.ChatService
import app.model.RoomMediaItem
import app.api.ApiConfig
import app.chat.ui.RowCallback
import app.chat.ui.roomMediaLoader
import app.ui.ActionCallback
import java.io.File
import kotlinx.coroutines.launch

class RoomMediaActivity : BaseActivity() {
    companion object {
        /**
         * Null or blank input gives null; anything starting with "http" is returned unchanged;
         * otherwise the base URL and path are joined with exactly one slash, so base "B/" and path
         * "/m/1" give "B/m/1".
         */
        fun toAbsoluteUrl(rawUrl: String?): String? {
            val url = rawUrl?.takeIf { it.isNotBlank() } ?: return null
            if (url.startsWith("http")) return url
            return "${ApiConfig.baseUrl.trimEnd('/')}/${url.trimStart('/')}"
        }
    }

    lateinit var repository: ChatService
    lateinit var roomId: String
    lateinit var mediaType: String
    /**
     * URLs whose download is in flight; add returning false stops a second tap on the same video
     * from starting another download, and the callbacks ignore any URL no longer in the set.
     */
    private val pendingDownloads = linkedSetOf<String>()
    /**
     * Backing list handed to the adapter, so it has to be changed in place rather than replaced.
     */
    val mediaItems = ArrayList<RoomMediaItem>()
    lateinit var mediaList: RecyclerView
    /**
     * While true, both loadMore and the scroll listener refuse to start another request.
     */
    var loading = false
    /**
     * Once false, loadMore does nothing unless refreshPending is set.
     */
    var hasMore = true
    @JvmField
    var refreshPending = false
    var oldestTimestamp: Long? = null
    private val galleryTypes = setOf("images", "videos")
    /**
     * The image branch of onMediaClicked builds its preview list from this, not from mediaItems.
     */
    var loadedMessages = emptyList<RoomMediaItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_media)
        repository = ChatService(this)
        roomId = intent.getStringExtra("room_id").orEmpty()
        mediaType = intent.getStringExtra("media_type").orEmpty()
        val title = intent.getStringExtra("title").orEmpty().ifBlank { "" }
        // Without both a room and a type there is nothing to query, so the screen closes before
        // any view is wired.
        if (roomId.isBlank() || mediaType.isBlank()) {
            finish()
            return
        }
        findViewById<TextView>(R.id.media_title).text = title
        findViewById<TextView>(R.id.media_room_title).text = intent.getStringExtra("room_title").orEmpty()
        findViewById<View>(R.id.media_back).setOnClickListener { finish() }
        findViewById<View>(R.id.media_root).setBackgroundColor(0xFF0F1419.toInt())
        mediaList = findViewById(R.id.media_list)
        // The same check picks the layout manager and the adapter callback, so gallery types
        // always pair the grid with RowCallback and other types the list with ActionCallback.
        mediaList.layoutManager = if (mediaType in galleryTypes) GridLayoutManager(this, 4) else LinearLayoutManager(this)
        mediaList.adapter = if (mediaType in galleryTypes) MultiTypeAdapter(mediaItems, RowCallback(ChatEventDispatcher(4, this))) else MultiTypeAdapter(mediaItems, ActionCallback(13, this))
        mediaList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls while idle, with something left to fetch, can trigger
                // paging.
                if (dy <= 0 || loading || (!hasMore && !refreshPending)) return
                val manager = recyclerView.layoutManager ?: return
                val lastVisible = when (manager) {
                    is GridLayoutManager -> manager.findLastVisibleItemPosition()
                    is LinearLayoutManager -> manager.findLastVisibleItemPosition()
                    else -> RecyclerView.NO_POSITION
                }
                // Prefetches ahead of the end: with 20 items lastIndex is 19, so paging starts
                // once position 17 is visible.
                if (lastVisible >= mediaItems.lastIndex - 2) loadMore()
            }
        })
        findViewById<View>(R.id.media_retry).setOnClickListener { loadMore() }
        findViewById<View>(R.id.media_empty).setOnClickListener { loadMore() }
        val bottomNavBar = findViewById<View>(R.id.media_bottom_nav_bar)
        LayoutHelper.applyInsets(this, bottomNavBar, findViewById(R.id.media_retry))
        loadMore()
    }

    fun loadMore() {
        if (loading || (!hasMore && !refreshPending)) return
        loading = true
        // refreshPending is consumed here, and refreshUi runs after loading is set so the spinners
        // show before the coroutine starts.
        refreshPending = false
        refreshUi()
        lifecycleScope.launch { roomMediaLoader() }
    }

    fun onMediaClicked(item: RoomMediaItem, linkView: TextView?) {
        when {
            // The video test comes first, so on the videos screen every item is handled as a video
            // whatever its msgtype.
            item.msgtype == "m.video" || mediaType == "videos" -> {
                val mediaUrl = toAbsoluteUrl(item.mediaUrl) ?: return
                // Title prefers body, then fileName, then empty.
                val fileName = item.body ?: item.fileName.orEmpty()
                val cachedFile = FileCacheUtils.getCachedFile(this, mediaUrl)
                if (cachedFile != null) {
                    startActivity(VideoPlayerActivity.createIntent(this, Uri.fromFile(cachedFile).toString(), fileName, false, mediaUrl))
                } else if (pendingDownloads.add(mediaUrl)) {
                    // The tag records which URL this view shows progress for; callbacks compare
                    // against it so a view retagged for another URL is left alone.
                    linkView?.tag = mediaUrl
                    // textSize is read in pixels, which is why the restore uses COMPLEX_UNIT_PX
                    // while the progress text is set in sp.
                    val originalTextSize = linkView?.textSize
                    linkView?.text = "0%"
                    linkView?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18f)
                    FileCacheUtils.download(
                        this,
                        mediaUrl,
                        object : ProgressListener {
                            override fun onProgress(url: String, percent: Int) {
                                if (linkView?.tag != mediaUrl) return
                                // The tag is checked again inside post because it can change
                                // before the posted block runs.
                                linkView?.post {
                                    if (linkView.tag == mediaUrl) {
                                        linkView.text = "${percent}%"
                                    }
                                }
                            }

                            override fun onError(url: String, throwable: Throwable) {
                            }
                        },
                        object : DownloadCallback {
                            override fun onDownloadFinished(url: String, file: File?) {
                                // Only the first result per URL acts; removing it lets a later tap
                                // start a fresh download.
                                if (url !in pendingDownloads) return
                                pendingDownloads.remove(url)
                                runOnUiThread {
                                    if (linkView?.tag == mediaUrl) {
                                        if (originalTextSize != null) linkView?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, originalTextSize)
                                    }
                                    // A null file still restores the text size but opens no
                                    // player.
                                    val targetFile = file ?: return@runOnUiThread
                                    startActivity(VideoPlayerActivity.createIntent(this@RoomMediaActivity, Uri.fromFile(targetFile).toString(), fileName, false, url))
                                }
                            }

                            override fun onDownloadError(url: String, throwable: Throwable) {
                                if (url !in pendingDownloads) return
                                pendingDownloads.remove(url)
                                runOnUiThread {
                                    if (linkView?.tag == url) {
                                        if (originalTextSize != null) linkView?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, originalTextSize)
                                    }
                                    // The toast shows for every handled error, even when the view
                                    // has been retagged.
                                    Toast.makeText(this@RoomMediaActivity, R.string.video_download_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                    )
                }
            }

            item.msgtype == "m.image" || item.msgtype == "m.gif" || mediaType == "images" -> {
                // Preview set is every loaded non-video message with a media URL, kept in load
                // order.
                val imageMessages = loadedMessages.filter { it.msgtype != "m.video" && !it.mediaUrl.isNullOrBlank() }
                val urls = imageMessages.mapNotNull { toAbsoluteUrl(it.mediaUrl) }
                val clickedUrl = toAbsoluteUrl(item.mediaUrl)
                // A clicked URL missing from the list gives -1, coerced to 0, so the preview opens
                // at the first image.
                val index = urls.indexOf(clickedUrl).coerceAtLeast(0)
                if (urls.isNotEmpty()) {
                    startActivity(Intent(this, ImagePreviewActivity::class.java).putStringArrayListExtra("image_urls", ArrayList(urls)).putExtra("image_index", index).putExtra("image_url", urls.getOrNull(index)))
                } else {
                    // With nothing previewable, falls back to opening the chat at this event.
                    startActivity(ChatActivity.createIntent(this, roomId, intent.getStringExtra("room_title").orEmpty(), 0, null).putExtra("jump_event_id", item.eventId))
                }
            }

            else -> startActivity(ChatActivity.createIntent(this, roomId, intent.getStringExtra("room_title").orEmpty(), 0, null).putExtra("jump_event_id", item.eventId))
        }
    }

    fun refreshUi() {
        // The centre spinner is only for the first page; later pages use the footer spinner
        // instead.
        findViewById<View>(R.id.media_loading).isVisible = loading && mediaItems.isEmpty()
        findViewById<TextView>(R.id.media_empty).apply {
            isVisible = !loading && mediaItems.isEmpty()
            text = if (refreshPending) "" else ""
        }
        findViewById<View>(R.id.media_retry).isVisible = mediaItems.isNotEmpty()
        findViewById<View>(R.id.media_footer_loading).isVisible = loading && mediaItems.isNotEmpty()
        findViewById<TextView>(R.id.media_footer_text).text = when {
            loading -> ""
            // The all-loaded text appears only when idle, with no refresh pending and hasMore
            // false.
            !refreshPending -> if (hasMore) "" else "已加载全部内容"
            else -> ""
        }
        // Enabled only when idle and a tap would pass loadMore's guard.
        findViewById<View>(R.id.media_retry).isEnabled = !loading && (hasMore || refreshPending)
    }
}
