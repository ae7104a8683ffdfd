package com.cysara.changliao

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import app.chat.ui2.MediaPickerHolder
import app.chat.ui2.ZoomImageView
import backend.MediaFile
import com.cysara.changliao.LocalBackend.menu
import com.cysara.changliao.LocalBackend.row
import com.cysara.changliao.LocalBackend.rowAt
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Chat media: sending pictures, albums, videos, files, voice, round videos and GIFs; opening, saving
 * and forwarding them; the room's media browser; the image editor.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest : DirectChat() {
    private val store get() = LocalBackend.server.store

    @After
    fun end() = LocalBackend.finish()

    private fun open(): ChatActivity {
        LocalBackend.saveLogin(me, "pw")
        return LocalBackend.openChat(room).also { chat -> LocalBackend.waitFor { chat.messagesLoaded } }
    }

    private fun ChatActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** The text of an uploaded file the server stores under [url]. */
    private fun uploaded(url: Any?) = LocalBackend.uploaded(url)?.let(::String)

    /** The last message of [msgtype] from me that reached Bob's event log. */
    private fun received(msgtype: String) = synchronized(store) {
        store.findUser(bob)!!.events.filter { it.name == "message" }.map { it.data["message"] as Map<*, *> }.lastOrNull { it["msgtype"] == msgtype && it["sender"] == me }
    }

    private fun confirm() = LocalBackend.showingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** A file Bob uploaded (its bytes are its name): the URL it is served at. */
    private fun served(name: String, mimeType: String): String = synchronized(store) {
        val id = store.newId("m")
        store.media[id] = MediaFile(store.findUser(bob)!!.id, name, mimeType, name.toByteArray())
        LocalBackend.server.baseUrl + "api/media/$id"
    }

    private fun bobSends(vararg fields: Pair<String, Any>) = LocalBackend.api(bob, "POST", "api/rooms/${LocalBackend.path(room)}/messages", mapOf(*fields))

    private fun bobSendsPicture(name: String) = bobSends("msgtype" to "m.image", "body" to "图片", "mediaUrl" to served(name, "image/png"))

    private fun bobSendsVideo() = bobSends("msgtype" to "m.video", "body" to "视频", "mediaUrl" to served("clip.mp4", "video/mp4"), "mimeType" to "video/mp4")

    /** The text of the file a player was started with. */
    private fun played(intent: Intent) = File(Uri.parse(intent.getStringExtra(VideoPlayerActivity.EXTRA_URI)).path!!).readText()

    /** Waits until the chat's last message is the server's copy of [message] and returns its row. */
    private fun ChatActivity.sent(message: () -> Map<*, *>?): View {
        LocalBackend.waitFor { message() != null && adapter.messages.lastOrNull()?.eventId == message()!!["eventId"] }
        return rowAt(adapter.messages.lastIndex)
    }

    @Test
    fun albumVideoAndFileAreUploadedSentAndShownAndTheLimitHolds() {
        // Bob's album of eleven pictures shows nine tiles, the last one "+2".
        bobSends("msgtype" to "m.album", "body" to "相册", "images" to (1..11).map { mapOf("mediaUrl" to "api/media/b$it", "mimeType" to "image/png") })
        val chat = open()
        val bobsAlbum = chat.rowAt(0).findViewById<GridLayout>(R.id.mediaGrid)
        assertEquals(9, bobsAlbum.childCount)
        assertEquals("+2", (bobsAlbum.getChildAt(8) as TextView).text)

        // Ten pictures picked: nine are selected, the tenth tile refuses with the code's message.
        chat.click(R.id.attachButton)
        chat.click(R.id.albumButton)
        PickedFiles.answer(chat, *(1..10).map { PickedFiles.pick("p$it.png") }.toTypedArray())
        val send = chat.findViewById<TextView>(R.id.sendMediaButton)
        assertEquals("发送(9)", send.text)
        val grid = chat.findViewById<RecyclerView>(R.id.attachmentGrid)
        grid.scrollToPosition(10)
        LocalBackend.waitFor { grid.findViewHolderForAdapterPosition(10) != null }
        (grid.findViewHolderForAdapterPosition(10) as MediaPickerHolder).badge.performClick()
        assertEquals("最多只能选择 9 个媒体", ShadowToast.getTextOfLatestToast())
        send.performClick()
        val albumRow = chat.sent { received("m.album") }
        val images = received("m.album")!!["images"] as List<*>
        assertEquals((1..9).map { "p$it.png" }, images.map { (it as Map<*, *>)["fileName"] })
        assertEquals("p1.png", uploaded((images[0] as Map<*, *>)["mediaUrl"]))
        assertEquals(9, albumRow.findViewById<GridLayout>(R.id.mediaGrid).childCount)

        // One video: sent as a video, kept in the cache, so its bubble offers to play, not to download.
        chat.click(R.id.attachButton)
        chat.click(R.id.albumButton)
        PickedFiles.answer(chat, PickedFiles.pick("clip.mp4"))
        send.performClick()
        val videoRow = chat.sent { received("m.video") }
        assertEquals("video/mp4", received("m.video")!!["mimeType"])
        assertEquals("clip.mp4", uploaded(received("m.video")!!["mediaUrl"]))
        assertEquals("▶", videoRow.findViewById<TextView>(R.id.durationText).text)

        // A file goes as a file message under its name.
        chat.click(R.id.fileButton)
        PickedFiles.answer(chat, PickedFiles.pick("notes.pdf"))
        chat.sent { received("m.file") }
        val file = received("m.file")!!
        assertEquals(listOf("notes.pdf", "application/pdf", 9L), listOf(file["fileName"], file["mimeType"], file["fileSize"]))
        chat.row("notes.pdf")
    }

    /**
     * Holds the record button for [millis], then lets go (or slides left); the recorder, once
     * started (on the camera's surface for a round video), leaves [bytes] in its file.
     */
    private fun ChatActivity.record(millis: Long, bytes: String?, slide: Boolean = false) {
        fun touch(action: Int, x: Float) = recordButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        touch(MotionEvent.ACTION_DOWN, 500f)
        if (bytes != null) {
            if (videoMode) {
                val preview = findViewById<ViewGroup>(R.id.videoPreview)
                LocalBackend.waitFor { (preview.getChildAt(0) as SurfaceView?)?.let { shadowOf(it).fakeSurfaceHolder.callbacks.isNotEmpty() } == true }
                val surface = preview.getChildAt(0) as SurfaceView
                shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surface.holder) }
            }
            LocalBackend.waitFor { recorder != null }
            File(shadowOf(recorder!!).outputPath).writeBytes(bytes.toByteArray())
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        touch(if (slide) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_UP, if (slide) 0f else 500f)
    }

    @Test
    fun heldRecordingsAreSentAsVoiceAndRoundVideoAndASlideCancels() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        val chat = open()
        chat.record(2_000, "voice")
        val voiceRow = chat.sent { received("m.audio") }
        assertEquals(listOf("voice", 2L, "语音"), received("m.audio")!!.let { listOf(uploaded(it["mediaUrl"]), it["durationSeconds"], it["body"]) })
        assertEquals("0:02", voiceRow.findViewById<TextView>(R.id.voiceDurationText).text)

        // Slid away: nothing is sent.
        chat.record(2_000, "dropped", slide = true)
        LocalBackend.waitFor { chat.recorder == null }

        // A tap switches to round video, which a hold then records.
        chat.record(100, null)
        assertEquals("按住录制视频消息", ShadowToast.getTextOfLatestToast())
        chat.record(3_000, "round")
        chat.sent { received("m.video") }
        val video = received("m.video")!!
        assertEquals(listOf("round", 3L, true), listOf(uploaded(video["mediaUrl"]), video["durationSeconds"], video["roundVideo"]))
        assertEquals(listOf("m.audio", "m.video"), LocalBackend.messages(room).map { it["msgtype"] })
    }


    @Test
    fun favouriteGifsAreAddedSentAsARepliesAndRemoved() {
        LocalBackend.send(bob, room, "look")
        val chat = open()
        chat.click(R.id.gifButton)
        val empty = chat.findViewById<View>(R.id.gifEmptyText)
        val grid = chat.findViewById<RecyclerView>(R.id.gifGrid)
        LocalBackend.waitFor { empty.visibility == View.VISIBLE }
        chat.click(R.id.addGifButton)
        PickedFiles.answer(chat, PickedFiles.pick("smile.gif"))
        LocalBackend.waitFor { grid.childCount == 1 }
        val gif = synchronized(store) { store.gifs.getValue(store.findUser(me)!!.id).single() }
        assertEquals(listOf("smile.gif", "smile.gif"), listOf(gif["fileName"], uploaded(gif["mediaUrl"])))

        // Answering Bob's message with the GIF.
        chat.menu("look", "回复")
        grid.getChildAt(0).performClick()
        chat.sent { received("m.gif") }
        assertEquals(listOf(gif["mediaUrl"], "look"), received("m.gif")!!.let { listOf(it["mediaUrl"], it["replyToBody"]) })

        // A long press removes it.
        chat.click(R.id.gifButton)
        LocalBackend.waitFor { grid.childCount == 1 }
        grid.getChildAt(0).performLongClick()
        confirm()
        LocalBackend.waitFor { empty.visibility == View.VISIBLE }
        assertEquals("已删除", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), LocalBackend.api(me, "GET", "api/gifs"))
    }

    /** Taps [view] twice in quick succession. */
    private fun doubleTap(view: View) {
        val t = SystemClock.uptimeMillis()
        listOf(t to MotionEvent.ACTION_DOWN, t + 50 to MotionEvent.ACTION_UP, t + 100 to MotionEvent.ACTION_DOWN, t + 150 to MotionEvent.ACTION_UP)
            .forEach { (time, action) -> view.dispatchTouchEvent(MotionEvent.obtain(t, time, action, 50f, 50f, 0)) }
    }

    @Test
    fun picturesOpenInTheZoomablePreviewVideosPlayAfterTheirDownloadAndVoicePlays() {
        bobSendsPicture("a.png")
        bobSendsPicture("b.png")
        bobSendsVideo()
        bobSends("msgtype" to "m.audio", "body" to "语音", "mediaUrl" to served("hi.m4a", "audio/mp4"), "durationSeconds" to 3)
        val chat = open()
        LocalBackend.waitFor { chat.adapter.messages.size == 4 }

        // The second picture opens the preview at 2 / 2; paging back shows 1 / 2; a double tap zooms in.
        chat.rowAt(1).findViewById<View>(R.id.mediaContainer).performClick()
        val preview = LocalBackend.launch<ImagePreviewActivity>(LocalBackend.nextStarted(chat))
        val counter = preview.findViewById<TextView>(R.id.pageCounter)
        assertEquals("2 / 2", counter.text)
        val pager = preview.findViewById<ViewPager2>(R.id.imagePager)
        pager.currentItem = 0
        val loading = preview.findViewById<View>(R.id.progressBar)
        // The first page, once its picture is shown (a layout pass may rebind it), zooms in on a double tap.
        fun page() = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)?.itemView?.find<ZoomImageView>()?.takeIf { it.drawable != null }
        LocalBackend.waitFor { counter.text == "1 / 2" && loading.visibility == View.GONE && page()?.let { doubleTap(it); it.scale > 1f } == true }
        // "收藏" keeps the picture on screen as a favourite GIF.
        preview.findViewById<View>(R.id.favoriteButton).performClick()
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "已收藏" }
        assertEquals("a.png", uploaded((LocalBackend.api(me, "GET", "api/gifs") as List<*>).map { (it as Map<*, *>)["mediaUrl"] }.single()))

        // The video plays from its downloaded copy (fetched on the tap unless already in the cache);
        // the file is no video, so the player offers a retry; full screen switches.
        chat.rowAt(2).findViewById<View>(R.id.mediaContainer).performClick()
        val playing = LocalBackend.nextStarted(chat)
        assertEquals("clip.mp4", played(playing))
        val player = LocalBackend.launch<VideoPlayerActivity>(playing)
        val retry = player.findViewById<View>(R.id.videoRetry)
        LocalBackend.waitFor { retry.visibility == View.VISIBLE }
        assertEquals("视频播放失败，请检查文件或点击重试", ShadowToast.getTextOfLatestToast())
        player.findViewById<View>(R.id.videoFullscreen).performClick()
        assertEquals("退出全屏", player.findViewById<TextView>(R.id.videoFullscreen).text)
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)

        // The voice message loads ("…") and plays ("■"), a second tap stops it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        val play = chat.rowAt(3).findViewById<TextView>(R.id.playIcon)
        play.performClick()
        assertEquals("…", play.text)
        LocalBackend.waitFor { play.text == "■" }
        play.performClick()
        assertEquals("▶", play.text)
    }

    /** The newest entry of a gallery [collection]: its name, folder, type and bytes. */
    private fun Activity.newest(collection: Uri): List<String> {
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE)
        contentResolver.query(collection, columns, null, null, null)!!.use { cursor ->
            cursor.moveToLast()
            val bytes = contentResolver.openInputStream(ContentUris.withAppendedId(collection, cursor.getLong(0)))!!.use { String(it.readBytes()) }
            return listOf(cursor.getString(1).replace(Regex("-\\d+\\."), "-<ms>."), cursor.getString(2), cursor.getString(3), bytes)
        }
    }

    @Test
    fun picturesAndVideosAreSavedToTheGalleryWithTheDownloadedBytes() {
        bobSendsPicture("a.png")
        bobSendsVideo()
        val chat = open()
        chat.rowAt(0).findViewById<View>(R.id.mediaContainer).performLongClick()
        LocalBackend.choose("保存图片")
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "图片已保存到相册" }
        assertEquals(listOf("IM-<ms>.png", "Pictures/即时通讯", "image/png", "a.png"), chat.newest(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))

        // The video player saves the video it plays.
        chat.rowAt(1).findViewById<View>(R.id.mediaContainer).performClick()
        val player = LocalBackend.launch<VideoPlayerActivity>(LocalBackend.nextStarted(chat))
        player.findViewById<View>(R.id.videoSave).performClick()
        LocalBackend.waitFor { ShadowToast.getTextOfLatestToast() == "视频已保存到相册" }
        assertEquals(listOf("IM-<ms>.mp4", "Pictures/即时通讯", "video/mp4", "clip.mp4"), player.newest(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
    }

    /** The types of the messages the server stores for a room, with the size of an album. */
    private fun stored(roomId: String) = LocalBackend.messages(roomId).map { it["msgtype"].toString() + ":" + (it["images"] as List<*>?)?.size }

    /** Long-presses the last row, and forwards it: the room picker. */
    private fun ChatActivity.forward(): ForwardPickerActivity {
        rowAt(adapter.messages.lastIndex).performLongClick()
        LocalBackend.choose("转发")
        return LocalBackend.launch(LocalBackend.nextStarted(this))
    }

    private fun ForwardPickerActivity.pick(vararg titles: String, done: ForwardPickerActivity.() -> Boolean = { isFinishing }) {
        val list = findViewById<RecyclerView>(R.id.roomRecyclerView)
        LocalBackend.waitFor { list.childCount > 0 }
        val rows = (0 until list.childCount).map(list::getChildAt).associateBy { it.findViewById<TextView>(R.id.title).text.toString() }
        titles.forEach { rows.getValue(it).performClick() }
        findViewById<View>(R.id.confirmBtn).performClick()
        LocalBackend.waitFor { done() }
    }

    @Test
    fun forwardReachesEachPickedRoomAndAnAlbumGoesAsAGroupOrOneByOne() {
        val cara = LocalBackend.newUser("cara", "Cara")
        val toCara = LocalBackend.dm(me, cara)
        val toDan = LocalBackend.dm(me, LocalBackend.newUser("dan", "Dan"))
        val archived = LocalBackend.dm(me, LocalBackend.newUser("eve", "Eve"))
        LocalBackend.api(me, "PUT", "api/rooms/${LocalBackend.path(archived)}/preferences", mapOf("archived" to true))
        LocalBackend.send(bob, room, "pass it on")
        val chat = open()
        val picker = chat.forward()
        val list = picker.findViewById<RecyclerView>(R.id.roomRecyclerView)
        LocalBackend.waitFor { list.childCount > 0 }
        // Neither this room nor the archived one is offered.
        assertEquals(setOf("Cara", "Dan"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }.toSet())
        picker.pick("Cara", "Dan")
        assertEquals(listOf("pass it on"), LocalBackend.messages(toCara).map { it["body"] })
        assertEquals(listOf("pass it on"), LocalBackend.messages(toDan).map { it["body"] })
        // A forward the server refuses (Bob muted me in his group) is told, and the picker stays.
        val quiet = LocalBackend.group(bob, "Quiet", me)
        LocalBackend.api(bob, "PUT", "api/rooms/${LocalBackend.path(quiet)}/members/$me/mute", mapOf("muted" to 1))
        val refused = chat.forward()
        refused.pick("Quiet") { ShadowToast.getTextOfLatestToast() == "你已被禁言" }
        assertFalse(refused.isFinishing)
        assertTrue(LocalBackend.messages(quiet).none { it["body"] == "pass it on" })

        // Bob's album of three: two of them go to Cara one by one, then as a group.
        bobSends("msgtype" to "m.album", "body" to "相册", "mediaUrl" to "api/media/x1",
            "images" to (1..3).map { mapOf("mediaUrl" to "api/media/x$it", "mimeType" to "image/png", "fileName" to "x$it.png") })
        LocalBackend.waitFor { chat.adapter.messages.size == 2 }
        for (mode in listOf(1, 0)) {
            val albumPicker = chat.forward()
            val items = LocalBackend.showingDialog()
            items.listView.performItemClick(null, 1, 0)
            confirm()
            LocalBackend.waitFor { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing && it != items } != null }
            (ShadowDialog.getLatestDialog() as AlertDialog).let { it.listView.performItemClick(null, mode, 0); it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            albumPicker.pick("Cara")
        }
        assertEquals(listOf("m.text:null", "m.image:null", "m.image:null", "m.album:2"), stored(toCara))
        assertEquals(listOf("x1.png", "x3.png"), LocalBackend.messages(toCara).drop(1).take(2).map { it["fileName"] })
    }

    /** The room's media browser that a row of the room profile opens. */
    private fun ProfileActivity.media(row: Int): RoomMediaActivity {
        findViewById<View>(row).performClick()
        return LocalBackend.launch(LocalBackend.nextStarted(this))
    }

    @Test
    fun roomMediaPagesToOlderItemsPreviewsPlaysAndJumpsToTheMessage() {
        val file = (bobSends("msgtype" to "m.file", "body" to "notes.pdf", "fileName" to "notes.pdf", "mediaUrl" to served("notes.pdf", "application/pdf")) as Map<*, *>)["message"] as Map<*, *>
        repeat(50) { bobSendsPicture("p$it.png") }
        bobSends("msgtype" to "m.album", "body" to "相册", "images" to listOf("a1.png", "a2.mp4").map { mapOf("mediaUrl" to served(it, "image/png"), "mimeType" to if (it.endsWith("mp4")) "video/mp4" else "image/png") })
        bobSendsVideo()
        LocalBackend.saveLogin(me, "pw")

        // The profile's media rows count what the browser lists (an album entry by its kind).
        val counts = (LocalBackend.api(me, "GET", "api/rooms/${LocalBackend.path(room)}/profile?includeMediaSummary=true") as Map<*, *>)["mediaSummary"]
        assertEquals(mapOf("images" to 51L, "videos" to 2L, "files" to 1L, "audio" to 0L), counts)
        val profile = LocalBackend.launch<ProfileActivity>(Intent(ApplicationProvider.getApplicationContext(), ProfileActivity::class.java).putExtra("room_id", room))

        // Pictures: forty, then the older ones from the oldest shown on; a tile opens the preview of all.
        val images = profile.media(R.id.images_row)
        LocalBackend.waitFor { images.mediaItems.size == 40 }
        images.mediaList.scrollBy(0, 100_000)
        LocalBackend.waitFor { images.mediaItems.size == 51 }
        assertEquals("已加载全部内容", images.findViewById<TextView>(R.id.media_footer_text).text)
        images.mediaList.scrollToPosition(0)
        LocalBackend.waitFor { images.mediaList.findViewHolderForAdapterPosition(1) != null }
        images.mediaList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val preview = LocalBackend.nextStarted(images)
        assertEquals(51, preview.getStringArrayListExtra("image_urls")!!.size)
        assertEquals("p49.png", uploaded(preview.getStringArrayListExtra("image_urls")!![1]))

        // Videos: the album's video and the video; one downloads and plays.
        val videos = profile.media(R.id.videos_row)
        LocalBackend.waitFor { videos.mediaItems.size == 2 && videos.mediaList.childCount == 2 }
        videos.mediaList.getChildAt(0).performClick()
        assertEquals("clip.mp4", played(LocalBackend.nextStarted(videos)))

        // Files: a tap opens the chat at the message, older than the chat's newest page.
        val files = profile.media(R.id.files_row)
        LocalBackend.waitFor { files.mediaList.childCount == 1 }
        files.mediaList.getChildAt(0).performClick()
        val jump = LocalBackend.nextStarted(files)
        assertEquals(file["eventId"], jump.getStringExtra("jump_event_id"))
        val chat = LocalBackend.launch<ChatActivity>(jump)
        LocalBackend.waitFor { chat.adapter.indexOfEvent(file["eventId"] as String) >= 0 }
        assertEquals("notes.pdf", chat.rowAt(chat.adapter.indexOfEvent(file["eventId"] as String)).findViewById<TextView>(R.id.contentText).text.toString())
    }

    /** Drags a finger across the editor. */
    private fun ImageEditorActivity.drag() {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 90f, MotionEvent.ACTION_UP to 140f)
            .forEach { (action, at) -> editor.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, at, 0)) }
    }

    @Test
    fun aPictureIsMarkedUpInTheEditorAndTheEditedCopyIsSent() {
        val chat = open()
        chat.click(R.id.attachButton)
        chat.click(R.id.albumButton)
        PickedFiles.answer(chat, PickedFiles.pick("photo.png"))
        val grid = chat.findViewById<RecyclerView>(R.id.attachmentGrid)
        LocalBackend.waitFor { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val editing = shadowOf(chat).nextStartedActivityForResult.intent
        val editor = LocalBackend.launch<ImageEditorActivity>(editing)

        // Arrow, ellipse, rectangle in blue, a wider line, mosaic with a larger radius, then text.
        for (tool in listOf(R.id.arrowTool, R.id.ellipseTool, R.id.colorBlue, R.id.rectTool, R.id.lineTool)) editor.findViewById<View>(tool).performClick().also { if (tool != R.id.colorBlue) editor.drag() }
        assertEquals(1.25f, editor.findViewById<View>(R.id.colorBlue).scaleX)
        editor.findViewById<SeekBar>(R.id.lineWidthSeek).progress = 12
        editor.drag()
        editor.findViewById<View>(R.id.mosaicTool).performClick()
        assertEquals(View.GONE, editor.findViewById<View>(R.id.colorGroup).visibility)
        editor.findViewById<SeekBar>(R.id.mosaicRadiusSeek).progress = 30
        editor.drag()
        editor.findViewById<View>(R.id.textTool).performClick()
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { editor.editor.dispatchTouchEvent(MotionEvent.obtain(t, t, it, 60f, 60f, 0)) }
        val textDialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        textDialog.window!!.decorView.find<EditText>()!!.setText("hi")
        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf(Color.rgb(10, 132, 255), 12f, 30f), listOf(editor.editor.brushColor, editor.editor.strokeWidthDp, editor.editor.mosaicRadiusDp))

        // Six marks: the sixth undo empties the history (undo dims), one redo brings the last back.
        val undo = editor.findViewById<View>(R.id.undoButton)
        assertEquals(listOf(true, true, true, true, true, false), (1..6).map { undo.performClick(); editor.editor.canUndo() })
        assertEquals(0.5f, undo.alpha)
        editor.findViewById<View>(R.id.redoButton).performClick()
        assertTrue(editor.editor.canUndo())

        // Done: the edited copy is kept in the cache and sent in place of the picture.
        editor.findViewById<View>(R.id.doneButton).performClick()
        LocalBackend.waitFor { editor.isFinishing }
        val result = shadowOf(editor).resultIntent
        val edited = File(result.data!!.path!!)
        assertEquals(File(chat.cacheDir, "edited"), edited.parentFile)
        shadowOf(chat).receiveResult(editing, Activity.RESULT_OK, result)
        chat.findViewById<View>(R.id.sendMediaButton).performClick()
        chat.sent { received("m.image") }
        val sent = received("m.image")!!
        assertEquals(listOf(edited.name, "image/jpeg", String(edited.readBytes())), listOf(sent["fileName"], sent["mimeType"], uploaded(sent["mediaUrl"])))
    }
}
