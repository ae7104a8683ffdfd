package com.cysara.changliao

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import app.api.ApiConfig
import backend.ChatServer
import backend.SeedUser
import backend.ServerOptions
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The backend replacement (stubs/server) started once in the test JVM, with the app's one server
 * setting pointed at it, and the waits a test needs while the app's coroutines talk to it.
 */
object LocalBackend {
    const val TOTP_SECRET = "JBSWY3DPEHPK3PXP"
    const val INVITE = "WELCOME1"
    const val LATEST_VERSION = "9.0.0"

    val server: ChatServer by lazy {
        ChatServer(
            ServerOptions(
                invites = listOf(INVITE),
                users = listOf(SeedUser("alice", "alice-pw"), SeedUser("carol", "carol-pw", TOTP_SECRET)),
                latestVersion = LATEST_VERSION,
                links = listOf("帮助中心" to "https://help.example/", "公告" to "https://news.example/"),
                // The points mall: a cup whose picture the server does not have, and sold-out earphones.
                products = listOf("保温杯:30:5:316 不锈钢，保温 12 小时:api/media/none", "蓝牙耳机:300:0").map { backend.productOption(it) },
                homeTab = "推荐" to "https://home.example/",
            )
        ).also { it.start() }
    }

    fun start() {
        System.setProperty("changliao.api.base", server.baseUrl)
        ApiConfig.baseUrl = server.baseUrl
        // A stream a previous test opened for its own login ends here, and this test's application
        // opens its own message cache (the app keeps one per process).
        app.notify.EventServiceManager.stop()
        com.cysara.changliao.data.cache.MessageCacheDatabase.instance = null
        // A sync whose resumption an earlier test's main looper dropped would hold the room-sync lock for good.
        val syncLock = app.data.ChatService::class.java.getDeclaredField("syncLock").apply { isAccessible = true }.get(null) as kotlinx.coroutines.sync.Mutex
        if (syncLock.isLocked) syncLock.unlock()
        // Likewise the notification hook that the process start set up is set up for this application.
        val hook = app.util.StartupInitializer::class.java.getDeclaredField("messageListener").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (hook.get(null) as? (String, String) -> Unit)?.let(app.notify.EventBus::removeListener)
        hook.set(null, null)
        val application = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        app.util.StartupInitializer.start(application)
        // The launcher icon (message notifications draw it), which Robolectric's package manager does not report by itself.
        shadowOf(application.packageManager).setApplicationIcon(application.packageName, application.getDrawable(R.drawable.ic_launcher))
        screens.clear()
        application.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: android.os.Bundle?) { screens += activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: android.os.Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** The screens a test created, whose coroutines end with it. */
    private val screens = ArrayList<Activity>()

    /**
     * Ends what a test left running in the background (its event stream, its screens' event
     * listeners), so nothing of it reaches the next test's main looper.
     */
    fun finish() {
        app.notify.EventServiceManager.stop()
        app.notify.EventBus.listeners.clear()
        // A screen's collector of the app's sync events whose resumption the next test's looper dropped
        // would hold its slot of that shared flow for good, and the flow would refuse the events after it.
        for (screen in screens.filterIsInstance<androidx.fragment.app.FragmentActivity>()) {
            screen.lifecycleScope.cancel()
            for (fragment in screen.supportFragmentManager.fragments) {
                fragment.lifecycleScope.cancel()
                if (fragment.view != null) fragment.viewLifecycleOwner.lifecycleScope.cancel()
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var userCount = 0

    /** A new account on the backend (password "pw"), so a test starts from empty rooms and requests. */
    fun newUser(name: String, displayName: String? = null): String {
        val username = name + (++userCount)
        val user = server.store.createUser(username, "pw")!!
        if (displayName != null) server.store.updateProfile(user, displayName, null)
        return username
    }

    private val tokens = HashMap<String, String>()

    /** Calls the backend as [username] would from another device; the JSON answer, or throws on an error status (the backend's message on its second line). */
    fun api(username: String, method: String, path: String, body: Any? = null): Any? {
        val token = tokens.getOrPut(username) { server.store.openSession(server.store.findUser(username)!!) }
        val connection = java.net.URL(server.baseUrl + path).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(backend.JSON.toJson(body).toByteArray()) }
        }
        check(connection.responseCode in 200..299) {
            "$method $path: ${connection.responseCode}\n" + connection.errorStream?.reader()?.use { ((backend.JSON.fromJson(it, Map::class.java)["error"] as? Map<*, *>)?.get("message")) }
        }
        return connection.inputStream.reader().use { backend.JSON.fromJson(it, Any::class.java) }
    }

    /** The message with which the backend refuses [username]'s call. */
    fun refused(username: String, method: String, path: String, body: Any? = null): String =
        runCatching { api(username, method, path, body) }.exceptionOrNull()!!.message!!.substringAfter('\n')

    /** A group that [owner] creates with [members] (POST api/rooms/group). */
    fun group(owner: String, name: String, vararg members: String): String =
        (api(owner, "POST", "api/rooms/group", mapOf("name" to name, "members" to members.toList())) as Map<*, *>)["room_id"] as String

    /** The direct room of two users, as [from] opens it (POST api/rooms/dm). */
    fun dm(from: String, to: String): String = (api(from, "POST", "api/rooms/dm", mapOf("target" to to)) as Map<*, *>)["room_id"] as String

    /** Makes two users friends: [b] asks, [a] accepts (POST api/friends, …/requests/{id}/accept). */
    fun friends(a: String, b: String) {
        val request = api(b, "POST", "api/friends", mapOf("username" to a)) as Map<*, *>
        api(a, "POST", "api/friends/requests/${request["id"]}/accept")
    }

    /** Sends a text message as [from] (POST api/rooms/{roomId}/messages). */
    fun send(from: String, roomId: String, text: String) {
        api(from, "POST", "api/rooms/${path(roomId)}/messages", mapOf("body" to text))
    }

    /** A room id as a path segment. */
    fun path(roomId: String): String = java.net.URLEncoder.encode(roomId, "UTF-8")

    /** The messages the server stores for a room, oldest first. */
    fun messages(roomId: String): List<Map<String, Any?>> = synchronized(server.store) { server.store.rooms.getValue(roomId).messages.toList() }

    /** A user's place in a room on the server (read position, preferences). */
    fun member(roomId: String, username: String) = server.store.rooms.getValue(roomId).members.getValue(server.store.findUser(username)!!.id)

    /** Opens a chat as the conversation list does, with the room's unread count and first unread message. */
    fun openChat(roomId: String, unread: Int = 0, firstUnread: String? = null): ChatActivity =
        launch(ChatActivity.createIntent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), roomId, "", unread, firstUnread))

    /**
     * Runs the main looper, a frame at a time so lists lay out their rows, until [condition] holds
     * (the app's network work runs on other threads).
     */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17))
    }

    /** Waits for [from] to start an activity and returns the intent it used. */
    fun nextStarted(from: Activity): Intent {
        var intent: Intent? = null
        waitFor { shadowOf(from).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /** Logs in through the app's own repository, as a saved login, and waits until its event stream is open. */
    fun saveLogin(username: String, password: String, store: backend.ChatStore = server.store) {
        val connected = java.util.concurrent.atomic.AtomicBoolean()
        val listener: (String, String) -> Unit = { type, _ -> if (type == "messages_synced") connected.set(true) }
        app.notify.EventBus.addListener(listener)
        kotlinx.coroutines.runBlocking {
            app.data.ChatService(androidx.test.core.app.ApplicationProvider.getApplicationContext()).login(username, password, null)
        }.getOrThrow()
        // A sync that an earlier test left running may report too, so the server must see the stream as well.
        waitFor { connected.get() && synchronized(store) { (store.streams[store.findUser(username)!!.id] ?: 0) > 0 } }
        app.notify.EventBus.removeListener(listener)
    }

    /** The dialog on screen, once one is showing. */
    fun showingDialog(): androidx.appcompat.app.AlertDialog {
        waitFor { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Answers the activity's image pick with a small picture (its bytes returned), served by the content
     * resolver under a scheme the image views only preview by path (Robolectric cannot decode a picked
     * file into a view).
     */
    fun Activity.pickImage(): ByteArray {
        val file = java.io.File(cacheDir, "pick${System.nanoTime()}.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file)
        val uri = android.net.Uri.parse("picked:" + file.name)
        shadowOf(contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        return file.readBytes()
    }

    /** The bytes uploaded to a file URL the server handed out. */
    fun uploaded(url: Any?) = synchronized(server.store) { server.store.media[url.toString().substringAfterLast('/')]?.bytes }

    /** The bodies of the chat's rows on screen. */
    fun ChatActivity.bodies(): List<String> = rows().map { it.findViewById<android.widget.TextView>(R.id.contentText).text.toString() }

    fun ChatActivity.rows(): List<android.view.View> = (0 until messageRecyclerView.childCount).map(messageRecyclerView::getChildAt)

    /** The row on screen that shows this text, once it shows. */
    fun ChatActivity.row(body: String): android.view.View {
        waitFor { body in bodies() }
        return rows()[bodies().indexOf(body)]
    }

    /** The row of the chat's [index]th message, scrolled into view. */
    fun ChatActivity.rowAt(index: Int): android.view.View {
        waitFor { adapter.messages.size > index }
        messageRecyclerView.scrollToPosition(index)
        waitFor { messageRecyclerView.findViewHolderForAdapterPosition(index) != null }
        return messageRecyclerView.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Long-presses the row and picks an entry of its message menu (none: it is closed); the menu's entries. */
    fun ChatActivity.menu(body: String, item: String?): List<Any> {
        row(body).performLongClick()
        return choose(item)
    }

    /** Picks an entry of the message menu on screen, once it shows (none: it is closed); the menu's entries. */
    fun choose(item: String?): List<Any> {
        waitFor { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true }
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val entries = (0 until dialog.listView.count).map(dialog.listView.adapter::getItem)
        if (item == null) dialog.dismiss() else dialog.listView.performItemClick(null, entries.indexOf(item), 0)
        return entries
    }
}

/** Chat tests: the app's user Mia and another user Bob, fresh for each test, with their direct room. */
abstract class DirectChat {
    lateinit var me: String
    lateinit var bob: String
    lateinit var room: String

    @org.junit.Before
    fun users() {
        LocalBackend.start()
        me = LocalBackend.newUser("mia", "Mia")
        bob = LocalBackend.newUser("bob", "Bob")
        room = LocalBackend.dm(bob, me)
    }
}

/** Selects a tab of the main screen and returns its page once it shows. */
fun MainActivity.page(tab: Int): android.view.View {
    findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = tab
    LocalBackend.waitFor { supportFragmentManager.findFragmentByTag("tab_$tab")?.isVisible == true }
    return supportFragmentManager.findFragmentByTag("tab_$tab")!!.requireView()
}

/** The first view of type [T] in this view's tree (itself included). */
inline fun <reified T : android.view.View> android.view.View.find(): T? = find(T::class.java)

fun <T : android.view.View> android.view.View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** Scans [image] from the gallery through the "+" menu's scanner and hands its text back to the main screen. */
fun scan(main: MainActivity, image: java.io.File) {
    main.findViewById<android.view.View>(R.id.addButton).performClick()
    val menu = shadowOf(main.application).latestPopupWindow.contentView.find<android.widget.ListView>()!!
    menu.performItemClick(menu.getChildAt(2), 2, menu.adapter.getItemId(2))
    val scanIntent = LocalBackend.nextStarted(main)
    val scanner = LocalBackend.launch<QrScanActivity>(scanIntent)
    scanner.findViewById<android.view.View>(R.id.btnPickImage).performClick()
    shadowOf(scanner).receiveResult(LocalBackend.nextStarted(scanner), Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(image)))
    if (scanner.isFinishing) shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
}

/** The bitmap as a PNG file (a picture in the gallery). */
fun png(bitmap: android.graphics.Bitmap): java.io.File = java.io.File.createTempFile("code", ".png")
    .also { file -> file.deleteOnExit(); file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }

/**
 * Stands in for the provider behind the system pickers: content://picked/<name> has its name and a
 * type from the extension; the content resolver serves its bytes.
 */
class PickedFiles : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: android.net.Uri): String? =
        android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment!!.substringAfterLast('.'))
    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /** A file the user picks: [bytes] under [name] (not a decodable picture, which Robolectric cannot show). */
        fun pick(name: String, bytes: ByteArray = name.toByteArray()): android.net.Uri {
            val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
            val uri = android.net.Uri.parse("content://picked/$name")
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            return uri
        }

        /** Answers the picker [activity] started last with [uris]. */
        fun answer(activity: Activity, vararg uris: android.net.Uri) {
            val data = Intent().setData(uris[0])
            if (uris.size > 1) data.clipData = android.content.ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        }
    }
}
