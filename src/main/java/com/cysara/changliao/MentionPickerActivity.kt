/*
 * Builds a mention-picker screen entirely in code, with no layout XML: an edge-to-edge root
 * holding a header row with a clickable glyph and a title, above a scrolling vertical list
 * container. onCreate assembles these views, then starts MentionListLoader in the lifecycle scope
 * and hands it the empty list container. createMentionItem builds one tappable row per member: a
 * circular avatar showing the name's initial, an optional remote image layered over it, and the
 * name. Every pixel size goes through dp, which depends on the lazily produced density value.
 */
package com.cysara.changliao

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import app.clicks.ClickHandler
import app.core.DispatchCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import app.api.ApiConfig
import coil.Coil
import coil.request.ImageRequest
import fetch.AvatarLoadListener
import kotlinx.coroutines.launch
import app.model.RoomProfileMember
import app.chat.ui.ClickDispatcher
import app.chat.ui.MentionListLoader
import app.chat.ui.MentionPickerFactory
import app.data.ChatService

class MentionPickerActivity : BaseActivity() {
    /**
     * Produced once, on first read, by the factory; repository exposes the same object cast to
     * ChatService.
     */
    val service by lazy(MentionPickerFactory(this, 0))

    /**
     * Also lazy; dp casts it to Number, so whatever the factory yields must be numeric or every dp
     * call throws.
     */
    val density by lazy(MentionPickerFactory(this, 1))

    /** [service] as a ChatService (its factory returns Any). */
    val repository: ChatService get() = service as ChatService

    /**
     * Instance shortcut that forwards to the static builder with this activity as the context.
     */
    fun createMentionItem(profile: RoomProfileMember?): LinearLayout = createMentionItem(this, profile)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With decor fitting off, content draws under the status bar; the insets listener
        // installed after setContentView is where that overlap has to be handled.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setStatusBarColor(Color.TRANSPARENT)

        val barsHelper = WindowCompat.getInsetsController(window, window.decorView)
        // False asks for light status-bar icons over the transparent bar.
        barsHelper.isAppearanceLightStatusBars = false
        
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(getColor(R.color.bg_mentions))

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setBackgroundColor(getColor(R.color.mention_cap_chip_bg))

        TextView(this).apply {
            text = ""
            textSize = 42f
            gravity = Gravity.CENTER
            contentDescription = ""
            setTextColor(getColor(R.color.mention_pick_toolbar_fg))
            setOnClickListener(ClickHandler(8, this@MentionPickerActivity))
            // A 56x56 dp square, so the glyph gets a full touch target.
            header.addView(this, LinearLayout.LayoutParams(dp(56), dp(56)))
        }

        TextView(this).apply {
            text = "选择提醒的人"
            textSize = 20f
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(getColor(R.color.mention_pick_toolbar_fg))
            // Zero width with weight 1 makes the title take all header width left after the glyph.
            header.addView(this, LinearLayout.LayoutParams(0, dp(56), 1f))
        }
        root.addView(header, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val scroll = ScrollView(this)
        val listContainer = LinearLayout(this)
        listContainer.orientation = LinearLayout.VERTICAL
        scroll.addView(listContainer)
        // Zero height with weight 1 lets the scroll view fill everything below the header.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root, DispatchCallback(21, header, this))

        // Launched in lifecycleScope, so the load is cancelled when the activity is destroyed.
        lifecycleScope.launch(block = MentionListLoader(this, listContainer, null))
    }

    /**
     * Multiplies by density and truncates toward zero, e.g. density 2.625 and value 10 give 26.25,
     * so 26 px.
     */
    fun dp(value: Int) = ((density as Number).toFloat() * value).toInt()

    companion object {
        @JvmStatic
        fun createMentionItem(activity: MentionPickerActivity, profile: RoomProfileMember?): LinearLayout {
            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            val verticalPadding = activity.dp(10)
            val horizontalPadding = activity.dp(20)
            row.setPadding(horizontalPadding, verticalPadding, activity.dp(20), activity.dp(10))
            row.isClickable = true

            // Prefers displayName, then username; a null profile or both names null gives an empty
            // string.
            val username = profile?.displayName ?: profile?.username ?: ""

            FrameLayout(activity).apply {
                val avatarSize = activity.dp(52)
                layoutParams = LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
                    marginEnd = activity.dp(15)
                }
                setBackgroundResource(R.drawable.bg_avatar_circle)

                TextView(activity).apply {
                    // First character uppercased, e.g. "alice" shows "A"; an empty name falls back
                    // to "@".
                    text = username.firstOrNull()?.toString()?.uppercase() ?: "@"
                    textSize = 20f
                    gravity = Gravity.CENTER
                    setTextColor(activity.getColor(R.color.mention_pick_toolbar_fg))
                    addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }

                // The image view is added only for a non-blank URL, and after the initial, so it
                // stacks on top of it; otherwise the letter on the circle background stays
                // visible.
                profile?.avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    val imageView = ImageView(activity).apply {
                        clipToOutline = true
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                    var finalUrl = url
                    // Relative avatar paths are resolved against the server base URL
                    if (!url.startsWith("http")) {
                        // Joins with exactly one slash whatever slashes the two parts carry. Any
                        // URL starting with "http", which includes "https", is used unchanged.
                        finalUrl = "${ApiConfig.baseUrl.trimEnd('/')}/${url.trimStart('/')}"
                    }
                    val loader = Coil.imageLoader(imageView.context)
                    val request = ImageRequest.Builder(imageView.context).apply {
                        this.data(finalUrl)
                        this.target(imageView)
                        this.placeholder(R.drawable.bg_avatar_circle)
                        this.listener(AvatarLoadListener(9, imageView))
                    }.build()
                    // enqueue returns at once; the image view is added to the frame right away and
                    // filled when Coil delivers the image.
                    loader.enqueue(request)
                    addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
            }.also { avatar ->
                row.addView(avatar)
            }

            val textView = TextView(activity)
            textView.text = username
            textView.textSize = 18f
            textView.setTextColor(activity.getColor(R.color.main_text_primary))
            row.addView(textView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            // The row's click passes this exact profile, which may be null.
            row.setOnClickListener(ClickDispatcher(4, activity, profile))
            return row
        }
    }
}
