/*
 * Shows the singleton meeting WebView full screen and can hand it to a floating overlay window, so
 * the meeting keeps running after this activity finishes. onCreate checks the room id, reuses
 * MeetingWindow.instance when one exists, attaches itself as the session's host, and sends window
 * insets and back presses to the session. minimizeMeeting moves the WebView into a small draggable
 * overlay and then finishes. onDestroy detaches the session only while this activity is still its
 * host, and it destroys the session only when the activity is finishing and audioPending is false.
 */
package com.cysara.changliao

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import callbacks.BackPressFallbackCallback
import kotlin.jvm.internal.Ref
import app.chat.ui.FloatingMeetingView
import app.chat.ui.MeetingDialogClickListener
import meeting.MeetingResultCallback
import app.chat.ui.MeetingWindow

class MeetingActivity : AppCompatActivity() {
    /**
     * Set in onCreate. It can point to a session that was created for another room, and
     * onNewIntent, onDestroy and minimizeMeeting all work on it.
     */
    @JvmField var session: MeetingWindow? = null

    // 尚未处理的 WebView 权限请求，销毁时拒绝。
    var pendingRequest: PermissionRequest? = null

    /**
     * The three launchers are registered as property initializers, so registration happens before
     * the activity starts. Each one passes this activity and a different integer to
     * MeetingResultCallback.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MeetingResultCallback(this, 0))
    val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), MeetingResultCallback(this, 1))

    @JvmField val overlayPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MeetingResultCallback(this, 2))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which fails the UUID check, so the activity
        // finishes.
        val roomId = intent.getStringExtra("roomId").orEmpty()
        // 仅接受 UUID 格式的 roomId。
        if (!roomId.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))) { finish(); return }
        val meetingId = intent.getStringExtra("meetingId")
        val creationEntry = intent.getBooleanExtra("creationEntry", false)
        // Draws edge to edge, so the insets listener below must supply any padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 会议全屏显示，隐藏系统栏。
        val barsHelper = WindowCompat.getInsetsController(window, window.decorView)
        barsHelper.hide(WindowInsetsCompat.Type.systemBars())
        // 会议会话是单例；已存在其他会议时保留原会议。
        val existing = MeetingWindow.instance
        // Only a toast is shown here; the existing session is still used, so the requested roomId,
        // meetingId and creationEntry are ignored.
        if (existing != null && existing.roomId != roomId) Toast.makeText(this, "已恢复当前会议，请先离开后再进入其他会议", Toast.LENGTH_SHORT).show()
        // Built with applicationContext so the session can outlive this activity.
        val meeting = existing ?: MeetingWindow(
            applicationContext,
            roomId,
            meetingId,
            creationEntry
        )
        session = meeting
        // onDestroy compares hostRef with this activity, so a newer host that attaches later takes
        // over cleanup.
        meeting.attachHost(this)
        // onNewIntent assumes this FrameLayout is the first child of android.R.id.content.
        val container = FrameLayout(this).apply {
            addView(meeting.webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(container)
        // 系统栏与键盘的 insets 交给会话处理。
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets -> meeting.applyInsets(insets) }
        // Requests a first insets pass so the listener also runs for the initial layout.
        container.requestApplyInsets()
        onBackPressedDispatcher.addCallback(this, BackPressFallbackCallback(meeting))
    }

    override fun onDestroy() {
        // Denies any WebView permission request still open, so it does not stay unanswered once
        // this host is gone.
        pendingRequest?.deny()
        pendingRequest = null
        session?.run {
            // If another activity has attached since this one, this block does nothing and leaves
            // the session to that host.
            if (hostRef.get() === this@MeetingActivity) {
                hostRef.clear()
                // Points the session's contextWrapper back at the application context, so it stops
                // referring to this destroyed activity.
                contextWrapper.baseContext = appContext
                // While an overlay exists, the WebView sits inside it and is left alone. Otherwise
                // it is detached so the next host can add it.
                if (overlay == null) (webView.parent as? ViewGroup)?.removeView(webView)
                // A configuration change (isFinishing false) or a pending audio state keeps the
                // session alive for a later host.
                if (!audioPending && isFinishing && !destroyed) destroy()
            }
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val newRoomId = intent.getStringExtra("roomId")
        // A missing roomId extra also counts as different. In every case the current session stays
        // in place.
        if (newRoomId != session?.roomId) Toast.makeText(this, "请先离开当前会议，再进入其他会议", Toast.LENGTH_SHORT).show()
        session?.attachHost(this)
        // The WebView is re-added only when it has no parent. The cast expects the container set
        // up in onCreate.
        session?.webView?.let { webView ->
            if (webView.parent == null) findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let {
                (it as FrameLayout).addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
        }
    }

    /**
     * The WebView must already be in the meeting (audioPending) and the app must be allowed to
     * draw overlays. Without overlay permission, a dialog leads to the settings and the user has
     * to minimize again afterwards.
     */
    fun minimizeMeeting() {
        val meeting = session ?: return
        if (!meeting.audioPending) { Toast.makeText(this, "请先进入会议", Toast.LENGTH_SHORT).show(); return }
        if (!Settings.canDrawOverlays(this)) {
            AlertDialog.Builder(this)
                .setTitle("开启会议悬浮窗")
                .setMessage("最小化需要允许畅聊显示在其他应用上层。开启后返回即可继续最小化。")
                .setPositiveButton("去开启", MeetingDialogClickListener(this, 0))
                .setNegativeButton("取消", null)
                .show()
            return
        }
        if (!meeting.audioPending || meeting.destroyed) return
        val application = meeting.appContext
        if (!Settings.canDrawOverlays(application)) return
        // If an overlay already exists, the code skips straight to finish().
        if (meeting.overlay == null) {
            // The foreground service must start first. If it fails, nothing has been moved yet.
            if (!meeting.startBackgroundService()) return
            // 记录 WebView 原位置，悬浮窗添加失败时放回。
            val webView = meeting.webView
            val parent = webView.parent as? ViewGroup
            val index = parent?.indexOfChild(webView) ?: 0
            val layoutParams = webView.layoutParams
            val density = application.resources.displayMetrics.density
            // At density 3.0 the orb is 180 px square and is placed at x 36, y 330 from the
            // top-left corner.
            val orb = (60 * density).toInt()
            // TYPE_APPLICATION_OVERLAY is used from Android O onward and TYPE_PHONE before that.
            // FLAG_NOT_FOCUSABLE keeps key input and the keyboard away from the orb.
            val layout = WindowManager.LayoutParams(
                orb, orb,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.START; x = (12 * density).toInt(); y = (110 * density).toInt() }
            // 拖动过程中的坐标与状态由悬浮视图共享使用。
            val floatingView = FloatingMeetingView(
                Ref.FloatRef(), Ref.FloatRef(), Ref.IntRef(), layout, Ref.IntRef(), Ref.BooleanRef(),
                meeting, density, application,
            ).apply {
                contentDescription = "会议悬浮窗，点击返回会议，拖动调整位置"
            }
            // Built on the application context, so the overlay holds no reference to this
            // activity.
            val orbView = FrameLayout(application).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.rgb(22, 112, 104))
                    setStroke((1 * density).toInt(), Color.WHITE)
                }
                elevation = (6 * density).toInt().toFloat()
                addView(ImageView(application).apply {
                    setImageResource(android.R.drawable.ic_menu_call)
                    setColorFilter(Color.WHITE)
                    contentDescription = "返回会议"
                }, FrameLayout.LayoutParams((28 * density).toInt(), (28 * density).toInt(), Gravity.CENTER))
            }
            // WebView 以 1 像素透明方式留在悬浮窗中。
            parent?.removeView(webView)
            // At alpha 0 and 1x1 px the WebView stays attached to a window but is invisible.
            webView.alpha = 0f
            orbView.addView(webView, FrameLayout.LayoutParams(1, 1, Gravity.TOP or Gravity.START))
            floatingView.addView(orbView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            try {
                // addView can throw, for example if overlay permission was withdrawn. The catch
                // block puts the WebView back at its old index with its old layout params.
                meeting.windowManager.addView(floatingView, layout)
                // Set only after the window was added. onDestroy and MeetingService both check
                // overlay to decide what to keep.
                meeting.overlay = floatingView
                val imm = application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(webView.windowToken, 0)
                webView.clearFocus()
                // Tells the page it is minimized: removes the keyboard and fullscreen classes,
                // adds meeting-minimized, and resets the landscape button text.
                webView.evaluateJavascript("document.body.classList.remove('keyboard-open','fullscreen-media');document.body.classList.add('meeting-minimized');document.getElementById('landscape').textContent='全屏观看'", null)
                // 恢复宿主 Activity 的系统栏与屏幕方向。
                meeting.hostRef.get()?.run {
                    val barsHelper = WindowCompat.getInsetsController(window, window.decorView)
                    barsHelper.show(WindowInsetsCompat.Type.systemBars())
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                // Rebinds the wrapper before finish(), because the host activity is about to be
                // destroyed.
                meeting.contextWrapper.baseContext = application
            } catch (_: Exception) {
                orbView.removeView(webView)
                webView.alpha = 1f
                // When the WebView had no parent, it stays detached after the failure.
                parent?.addView(webView, index, layoutParams)
                Toast.makeText(application, "无法显示悬浮窗，请检查系统权限", Toast.LENGTH_LONG).show()
                return
            }
        }
        // Reached both after a new overlay and when one already exists. onDestroy then sees an
        // overlay and leaves the WebView where it is.
        finish()
    }

    companion object {
        // Read by SharedCallback.
        @JvmField val INIT_TOKEN = 0

        /** Opens (or returns to) the meeting of room [roomId]; creationEntry is true for a meeting just created here. */
        @JvmStatic
        fun createIntent(context: Context, roomId: String, meetingId: String?, creationEntry: Boolean): Intent =
            Intent(context, MeetingActivity::class.java)
                .putExtra("roomId", roomId)
                .putExtra("meetingId", meetingId)
                .putExtra("creationEntry", creationEntry)
    }
}
