/*
 * Shows a list of chat messages as item_message rows in a RecyclerView and keeps that list in step
 * with sends, edits and removals. Callers change data through replaceAllMessages, addMessage,
 * replaceMessage, removeMessage, markFailed and markSending. Each of these edits the messages list
 * first and then sends the matching notify call, so a bind always reads the list as it is now.
 * onBindViewHolder resets every reused view of a MessageViewHolder, turns on only the parts that
 * the message type needs, and wires them to the constructor callbacks. mediaMessageByEventId lets
 * a replaced media message keep showing the local media of the entry it replaced, and
 * prefetchMedia warms the file cache for newly added media URLs.
 */
package app.chat.ui2

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.FileCacheUtils
import app.api.ApiConfig
import app.model.ChatMessage
import coil.dispose
import coil.load
import com.cysara.changliao.R
import kotlin.math.min

/**
 * A row counts as the user's own when its sender equals either currentUserId or currentUserName.
 * onReply through onRedPacket are passed to every MessageViewHolder when it is created.
 * onBindViewHolder also calls onGroupUser, onQuotedClick, onRetry, onContact and onRedPacket
 * directly from the click listeners it sets.
 */
class MessageAdapter(
    appContext: Context,
    val currentUserId: String?,
    val currentUserName: String?,
    val onReply: (ChatMessage) -> Unit,
    val onQuotedClick: (ChatMessage) -> Unit,
    val onRetry: (ChatMessage) -> Unit,
    val onCopy: (ChatMessage) -> Unit,
    val onForward: (ChatMessage) -> Unit,
    val onRecall: (ChatMessage) -> Unit,
    val onDelete: (ChatMessage) -> Unit,
    val onContact: (ChatMessage) -> Unit,
    val onRedPacket: (ChatMessage) -> Unit,
    val onGroupUser: (ChatMessage) -> Unit,
    val onMentionUser: (String) -> Unit,
    val onPin: (ChatMessage) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** When set, notice rows also get the long-click actions. */
    var allActionsEnabled: Boolean = false
    /**
     * Used by prefetchMedia to reach the file cache outside any bind.
     */
    val context: Context = appContext
    var hiddenEventIds: Set<String> = emptySet()
    var pinnedEventIds: Set<String> = emptySet()

    init {
        // Must run before the adapter is attached. With getItemId deriving ids from event ids,
        // RecyclerView can match rows to holders across notifyDataSetChanged.
        setHasStableIds(true)
    }

    /**
     * Backing list in display order; an index here is the adapter position, so every change to it
     * must be followed by the matching notify call.
     */
    val messages = arrayListOf<ChatMessage>()

    /** Names (display names, usernames, mention tokens) that @mentions are linked for. */
    var mentionNames: Set<String> = emptySet()

    /** Media URLs being downloaded now; a second tap on the same one is ignored. */
    val downloadingUrls = mutableSetOf<String>()

    /** A picture of a row finished loading. */
    var onMediaLoaded: ((ChatMessage) -> Unit)? = null

    /** eventId → earlier message whose media fields are shown instead of the current ones */
    val mediaMessageByEventId = linkedMapOf<String?, ChatMessage>()
    val seenEventIds = linkedSetOf<String>()

    /**
     * Swaps in a whole new snapshot. For example, if a message is shown as read and the new data
     * reports it as delivered, the copy that is stored stays read, so a receipt never moves
     * backwards.
     */
    fun replaceAllMessages(data: List<ChatMessage>) {
        prefetchMedia(data)
        // Messages already shown as "read" keep that receipt status
        val preserved = messages.asSequence().filter { it.receiptStatus == "read" }.map { it.eventId }.toSet()
        messages.clear()
        messages.addAll(data.map { incoming ->
            if (incoming.eventId in preserved && incoming.receiptStatus != "read") {
                incoming.copy(receiptStatus = "read")
            } else {
                incoming
            }
        })
        // The new list may differ in length and order, so only a full refresh is valid here.
        notifyDataSetChanged()
    }

    override fun getItemCount() = messages.size

    override fun getItemId(position: Int): Long {
        val item = messages[position]
        // The event id's hash becomes the stable id. A message without an event id falls back to
        // the object's identity hash, so its id changes whenever that entry is replaced by a copy.
        return item.eventId?.hashCode()?.toLong() ?: System.identityHashCode(item).toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message, parent, false)
        // There is only one view type; the holder gets the adapter itself plus the shared
        // callbacks.
        return MessageViewHolder(
            this,
            view,
            onReply,
            onQuotedClick,
            onRetry,
            onCopy,
            onForward,
            onRecall,
            onDelete,
            onContact,
            onRedPacket
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as MessageViewHolder
        val msg = messages[position]
        // Media fields may come from the message this one replaced
        val mediaMsg = mediaMessageByEventId[msg.eventId] ?: msg
        val isMine = msg.sender == currentUserId || msg.sender == currentUserName
        val isNotice = msg.msgtype == "m.notice"

        // === Avatar + initial ===
        val avatarImage = vh.avatarImage
        // Cancels any Coil request still running for this recycled view, so a previous row's
        // avatar cannot land on this one.
        avatarImage.dispose()
        val avatarText = vh.avatarText
        for (view in listOf<View>(avatarText, avatarImage)) {
            // The cast requires the avatar views to sit in a FrameLayout. Gravity puts them at the
            // end side for own messages and at the start side otherwise.
            val params = view.layoutParams as FrameLayout.LayoutParams
            params.gravity = (if (isMine) Gravity.END else Gravity.START) or Gravity.TOP
            view.layoutParams = params
            view.clipToOutline = true
            view.setBackgroundResource(R.drawable.bg_chat_avatar)
        }
        avatarText.visibility = if (isNotice) View.GONE else View.VISIBLE
        // Fallback order is senderName, then a name derived from the user id, then "?". For
        // example, "alice" gives the initial "A".
        val senderName = msg.senderName ?: MessageViewHolder.nameFromUserId(msg.sender) ?: "?"
        val initial = senderName.firstOrNull()?.uppercase() ?: "?"
        avatarText.text = initial
        val senderAvatarUrl = msg.senderAvatarUrl?.takeIf { it.isNotBlank() }
        // The image covers the initial only when a non-blank URL exists. On a load error the image
        // is hidden, so the initial shows through.
        avatarImage.visibility = if (!isNotice && senderAvatarUrl != null) View.VISIBLE else View.GONE
        if (!isNotice && senderAvatarUrl != null) {
            avatarImage.load(MessageViewHolder.resolveUrl(senderAvatarUrl)) {
                crossfade(true)
                listener(onError = { _, _ -> vh.avatarImage.visibility = View.GONE })
            }
        }

        // Notice rows get no avatar click; the listener is set to null explicitly because the
        // holder may have had one from an earlier row.
        avatarText.setOnClickListener(if (isNotice) null else View.OnClickListener { onGroupUser(msg) })
        avatarImage.setOnClickListener(if (isNotice) null else View.OnClickListener { onGroupUser(msg) })

        // === Reset recycled media views ===
        val mediaImg = vh.mediaImage
        // Every media view is returned to its defaults first, because a recycled holder may last
        // have shown a different message type. The type branches below then set only what they
        // need.
        mediaImg.dispose()
        mediaImg.tag = msg.eventId
        mediaImg.setImageDrawable(null)
        mediaImg.setBackgroundColor(Color.TRANSPARENT)
        mediaImg.scaleType = ImageView.ScaleType.FIT_CENTER
        mediaImg.visibility = View.VISIBLE

        val mediaGrid = vh.mediaGrid
        mediaGrid.removeAllViews()
        mediaGrid.visibility = View.GONE

        val mediaContainer = vh.mediaContainer
        mediaContainer.setBackgroundColor(Color.TRANSPARENT)
        mediaContainer.clipToOutline = false
        // This is the default media size; only round videos below change it, to 220×220.
        vh.setMediaSize(240, 180)
        mediaContainer.setOnClickListener(null)

        val duration = vh.durationText
        duration.visibility = View.GONE
        duration.tag = null
        duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)

        val playIcon = vh.playIcon
        playIcon.setOnClickListener(null)

        // A player is kept only when this holder is still playing this same event, so rebinding
        // the playing row does not stop playback.
        if (vh.playingEventId != msg.eventId) {
            vh.releasePlayer()
        }

        val bar = vh.quoteBar

        val hasReply = !msg.replyToEventId.isNullOrBlank()
        bar.visibility = if (hasReply) View.VISIBLE else View.GONE
        val density = vh.itemView.resources.displayMetrics.density
        val bubble = vh.bubbleLayout

        // Resolve replied-to message info for the reply bar
        if (hasReply) {
            // Linear search over the loaded messages. The result is null when the replied-to
            // message is not loaded, and then only the reply fields on msg are used.
            val replyTarget = messages.firstOrNull { it.eventId == msg.replyToEventId }
            // Use replyToSenderName; fall back to locally-known message name; raw last resort
            val replySenderName = msg.replyToSenderName?.takeIf { it.isNotBlank() }
                ?: replyTarget?.senderName?.takeIf { it.isNotBlank() }
                ?: MessageViewHolder.nameFromUserId(msg.replyToSender)
                ?: "原消息"
            // Use replyToMsgtype; fall back to cached message
            val replyMsgtype = msg.replyToMsgtype
                ?: replyTarget?.msgtype
            // Use replyToDurationSeconds; fall back to cached message
            val replyDuration = msg.replyToDurationSeconds.takeIf { it > 0L }
                ?: replyTarget?.durationSeconds?.takeIf { it > 0L }

            // Gives a reply bubble a minimum width of 220dp so the quote bar has room. It is reset
            // to 0 in the else branch because holders are reused.
            bubble.minimumWidth = (220 * density).toInt()

            vh.replyText.text = replySenderName

            // Show voice mini-waveform when replying to an audio message
            val isReplyingToVoice = replyMsgtype == "m.audio"
                || msg.replyToBody in setOf("语音", "[语音]")
            vh.replyBarText.text = when {
                isReplyingToVoice -> {
                    // For example, 75 seconds gives "1:15"; an unknown duration shows "0:00".
                    val seconds = replyDuration ?: 0L
                    "▶  ▂▅▃▆▂  " + "%d:%02d".format(seconds / 60, seconds % 60)
                }
                else -> msg.replyToBody?.takeIf { it.isNotBlank() }
                    ?: replyTarget?.body?.takeIf { it.isNotBlank() }
                    ?: when (replyMsgtype) {
                        "m.image" -> "[图片]"
                        "m.video" -> "[视频]"
                        "m.file"  -> "[文件]"
                        "m.contact" -> "[名片]"
                        "m.album" -> "[相册]"
                        "m.gif" -> "[图片]"
                        "m.red_packet" -> "[红包]"
                        else -> "[消息]"
                    }
            }
            bar.setOnClickListener { onQuotedClick(msg) }
        } else {
            bubble.minimumWidth = 0
            bar.setOnClickListener(null)
        }

        // === Text content ===
        val displayText: String = when (msg.msgtype) {
            "m.notice" -> if (msg.body == "撤回了一条消息") {
                // A recall notice is rewritten in the first person for own messages; otherwise it
                // names the sender, or uses a generic word when the name is blank.
                if (isMine) {
                    "你撤回了一条消息"
                } else {
                    (msg.senderName?.takeIf { it.isNotBlank() } ?: "对方") + "撤回了一条消息"
                }
            } else {
                val raw = msg.body ?: ""
                // Trims the spaces around each listed name. For example, "X，A 、B 加入了群聊" has
                // inviter "X" and names "A 、B", and it becomes "X，A、B 加入了群聊". With no full-width
                // comma, substringBefore returns "" and no prefix is kept.
                if (raw.endsWith(" 加入了群聊")) {
                    // Normalize the joined member list of a group join notice
                    val inviter = raw.substringBefore("，", "")
                    val prefix = if (inviter.isEmpty()) "" else "$inviter，"
                    val names = raw.removePrefix(prefix).removeSuffix(" 加入了群聊")
                        .split("、")
                        .joinToString("、") { it.trim() }
                    prefix + names + " 加入了群聊"
                } else {
                    raw
                }
            }
            "m.call" -> {
                val callTitle = if (msg.callType == "video") "▣  视频通话" else "☎  语音通话"
                // A zero duration with any status other than hangup shows a status phrase.
                // Otherwise the duration is shown, so hangup with 0 seconds gives "00:00". For
                // example, 3725 seconds gives "1:02:05" and 65 seconds gives "01:05".
                val callState = if (msg.durationSeconds <= 0L && msg.callStatus != "hangup") {
                    when (msg.callStatus) {
                        "rejected" -> if (isMine) "对方已拒接" else "已拒接"
                        "busy" -> "对方忙线"
                        "no_answer" -> if (isMine) "未接听" else "未接来电"
                        "cancelled" -> if (isMine) "已取消" else "对方已取消"
                        "connect_failed" -> "连接失败"
                        else -> "通话已结束"
                    }
                } else {
                    val hours = msg.durationSeconds / 3600
                    val minutes = msg.durationSeconds % 3600 / 60
                    val seconds = msg.durationSeconds % 60
                    val clock = if (hours > 0L) {
                        "%d:%02d:%02d".format(hours, minutes, seconds)
                    } else {
                        "%02d:%02d".format(minutes, seconds)
                    }
                    "通话时长 $clock"
                }
                "$callTitle\n$callState"
            }
            "m.contact" -> ""
            else -> msg.body ?: ""
        }
        val tv = vh.contentText
        tv.minWidth = 0
        tv.setLineSpacing(0f, 1f)
        // Only m.text bodies pass through buildLinkedText and get a link movement method; other
        // types are set as plain text.
        tv.text = if (msg.msgtype == "m.text") vh.buildLinkedText(displayText, isMine) else displayText
        tv.movementMethod = if (msg.msgtype == "m.text") LinkMovementMethod.getInstance() else null
        tv.setOnClickListener(if (msg.msgtype == "m.contact") View.OnClickListener { onContact(msg) } else null)
        // Finds a meeting deep link that carries two UUID-shaped ids. The negative lookahead
        // rejects a match that continues into more hex digits or dashes.
        val meetingMatch = Regex("changliao://meeting/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})(?![0-9a-fA-F-])")
            .find(displayText)?.groupValues?.let { it[1] to it[2] }
        if (meetingMatch != null) {
            // Only text messages are turned into meeting cards; a link inside other types is left
            // as it is.
            if (msg.msgtype == "m.text") {
                // Title and time come from the first line that starts with each label; a missing
                // or blank value takes the default wording.
                val title = displayText.lines().firstOrNull { it.startsWith("会议邀请：") }?.removePrefix("会议邀请：")?.trim().orEmpty().ifBlank { "畅聊会议" }
                val time = displayText.lines().firstOrNull { it.startsWith("开会时间：") }?.removePrefix("开会时间：")?.trim().orEmpty().ifBlank { "即刻开始" }
                // The minimum width is the smaller of 280dp and 70% of the screen width. For
                // example, at density 3 on a screen 1080 pixels wide, min(840, 756) gives 756.
                tv.minWidth = min((280 * density).toInt(), (vh.itemView.resources.displayMetrics.widthPixels * 0.7f).toInt())
                tv.setLineSpacing(5 * density, 1f)
                val timeMeta = "时间  ·  $time"
                val content = "会议邀请\n$title\n$timeMeta\n进入会议  ›"
                // The span offsets follow the layout of content: the 4-character header takes
                // 0..4, a newline comes next, and the title runs from 5 to 5 + title.length. With
                // a 6-character title, bold covers 5..11 and the time line starts at 12. Changing
                // the header or the line order means changing these numbers.
                val span = SpannableString(content)
                span.setSpan(RelativeSizeSpan(0.75f), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(ForegroundColorSpan(Color.rgb(23, 123, 105)), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(StyleSpan(Typeface.BOLD), 5, 5 + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val metaStart = 6 + title.length
                val metaEnd = metaStart + timeMeta.length
                span.setSpan(RelativeSizeSpan(0.8f), metaStart, metaEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(ForegroundColorSpan(Color.rgb(112, 128, 133)), metaStart, metaEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The action styling runs from the first occurrence of the action label to the end
                // of the text.
                val actionStart = content.indexOf("进入会议")
                span.setSpan(ForegroundColorSpan(Color.rgb(23, 123, 105)), actionStart, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.setSpan(RelativeSizeSpan(0.85f), actionStart, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tv.text = span
                // With no movement method, the whole card goes to the single click listener below
                // instead of to individual links.
                tv.movementMethod = null
                tv.setOnClickListener { vh.openMeeting(meetingMatch.first, meetingMatch.second) }
            }
        }

        // === Timestamp ===
        val timestampText = vh.timestampText
        timestampText.visibility = View.VISIBLE

        // === 本地状态：发送中/失败 ===
        val isLocal = msg.localState != null
        val localStateView = vh.localStateView
        localStateView.visibility = if (isLocal) View.VISIBLE else View.GONE
        val localHint = if (msg.localState == "failed") "⚠ 发送失败，点击重试" else "正在发送…"
        vh.localStateText.text = localHint
        vh.localStateText.setTextColor(
            vh.itemView.context.getColor(
                if (msg.localState == "failed") R.color.tg_primary else R.color.chat_outgoing_meta
            )
        )
        vh.sendingProgress.visibility = if (msg.localState == "failed") View.GONE else View.VISIBLE
        // Only failed rows are clickable and focusable, and a tap calls onRetry.
        localStateView.isClickable = msg.localState == "failed"
        localStateView.isFocusable = msg.localState == "failed"
        localStateView.setOnClickListener(
            if (msg.localState == "failed") View.OnClickListener { onRetry(msg) } else null
        )

        // === 媒体绑定 ===
        val isGroupAlbum = msg.msgtype == "m.album"
        // Uses the non-blank image URLs from mediaMsg. If images is null, or has no usable URL, it
        // falls back to a one-item list holding mediaMsg.mediaUrl, or to an empty list.
        val albumImageUrls = mediaMsg.images
            ?.mapNotNull { it.mediaUrl?.takeIf { u -> u.isNotBlank() } }
            ?.ifEmpty { mediaMsg.mediaUrl?.takeIf { u -> u.isNotBlank() }?.let { listOf(it) } ?: emptyList() }
            ?: (mediaMsg.mediaUrl?.takeIf { u -> u.isNotBlank() }?.let { listOf(it) } ?: emptyList())
        // An album counts as media only when at least one URL survived the filtering above.
        val hasMedia = msg.msgtype == "m.image" || msg.msgtype == "m.gif" ||
                msg.msgtype == "m.video" || (isGroupAlbum && albumImageUrls.isNotEmpty())
        // A voice message without a URL gets no player.
        val isVoiceMsg = msg.msgtype == "m.audio" &&
                !msg.mediaUrl.isNullOrBlank()
        val isContactMsg = msg.msgtype == "m.contact"
        val isRedPackMsg = msg.msgtype == "m.red_packet"

        // albumImageUrls also holds the single-URL fallback, so a non-album image with a blank URL
        // of its own still shows when mediaMsg supplies one.
        mediaContainer.visibility =
            if (hasMedia && (!msg.mediaUrl.isNullOrBlank() || albumImageUrls.isNotEmpty())) View.VISIBLE else View.GONE
        vh.voiceContainer.visibility = if (isVoiceMsg) View.VISIBLE else View.GONE
        vh.contactCard.visibility = if (isContactMsg) View.VISIBLE else View.GONE
        vh.redPacketView.visibility = if (isRedPackMsg) View.VISIBLE else View.GONE
        // contentText 可见性控制
        vh.contentText.visibility = run {
            if (isContactMsg || isRedPackMsg) {
                // 名片/红包消息有独立显示路径，不显示文字
                View.GONE
            } else {
                val hasText = !msg.body.isNullOrBlank()
                if (!hasText) {
                    View.GONE
                } else if (hasMedia) {
                    // 媒体占位文字不显示
                    val mediaPlaceholders = listOf("照片", "图片", "视频", "相册")
                    // Hides the body only when it equals one of these exact placeholder words; any
                    // other caption stays visible.
                    if (msg.body in mediaPlaceholders) View.GONE else View.VISIBLE
                } else if (isVoiceMsg && msg.body == "语音") {
                    // 语音占位文字也隐藏
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        }

        val contactAvatar = vh.contactAvatarImage
        // Cancels a pending contact avatar load before the view may be reused for another card.
        contactAvatar.dispose()

        if (isContactMsg) {
            // The name falls back from display name to username to a generic label, and the
            // initial comes from whichever one wins.
            val displayName = msg.contactDisplayName ?: msg.contactUsername ?: "会员"
            vh.contactNameText.text = displayName
            vh.contactIdText.text = "用户 ID：${msg.contactUserId.orEmpty()}"
            vh.contactInitialText.text = displayName.firstOrNull()?.uppercase() ?: "?"

            val contactAvatarUrl = msg.contactAvatarUrl
            contactAvatar.visibility = if (!contactAvatarUrl.isNullOrBlank()) View.VISIBLE else View.GONE
            if (!contactAvatarUrl.isNullOrBlank()) {
                val resolvedAvatarUrl = MessageViewHolder.resolveUrl(contactAvatarUrl)
                contactAvatar.load(resolvedAvatarUrl) {
                    crossfade(true)
                    listener(onError = { _, _ -> vh.contactAvatarImage.visibility = View.GONE })
                }
            }
            vh.contactCard.setOnClickListener { onContact(msg) }
        } else {
            vh.contactCard.setOnClickListener(null)
        }

        if (isRedPackMsg) {
            val exclusiveUsername = msg.exclusiveName?.takeIf { it.isNotBlank() }
            // The greeting falls back to the body with the bracketed red-packet prefixes removed.
            // When it is blank, a default blessing is used. An exclusive packet also names its
            // recipient.
            val greeting = msg.greeting?.takeIf { it.isNotBlank() }
                ?: msg.body
                    ?.removePrefix("[专属红包]")
                    ?.removePrefix("[红包]")
                    ?.trim()
                ?: ""
            val title = if (exclusiveUsername != null) "专属红包" else "红包"
            vh.redPacketTitle.text = title
            vh.redPacketNoteText.text = if (exclusiveUsername != null) {
                "发给 $exclusiveUsername · ${greeting.ifBlank { "恭喜发财，大吉大利" }}"
            } else {
                greeting.ifBlank { "恭喜发财，大吉大利" }
            }
            vh.redPacketView.setOnClickListener { onRedPacket(msg) }
        } else {
            vh.redPacketView.setOnClickListener(null)
        }

        // Branches on the visibility computed above; when the container is hidden, any pending
        // load is cancelled instead.
        if (mediaContainer.visibility == View.VISIBLE) {
            if (isGroupAlbum) {
                mediaImg.visibility = View.GONE
                mediaGrid.visibility = View.VISIBLE
                vh.bindImages(mediaMsg, albumImageUrls)
            } else {
                mediaImg.visibility = View.VISIBLE

                mediaGrid.visibility = View.GONE
                // mediaMsg's URL comes first, so a kept local file is shown over the server URL.
                val mediaUrl = MessageViewHolder.resolveUrl(
                    mediaMsg.mediaUrl ?: msg.mediaUrl!!
                )
                // This branch handles video. Round videos get a square, center-cropped, clipped
                // frame; others get the default letterboxed frame on a dark background.
                if (msg.msgtype != "m.image" && msg.msgtype != "m.gif") {
                    if (msg.roundVideo) {
                        mediaContainer.setBackgroundResource(R.drawable.bg_round_frame)
                        mediaContainer.clipToOutline = true
                        mediaImg.scaleType = ImageView.ScaleType.CENTER_CROP
                        vh.setMediaSize(220, 220)
                    } else {
                        mediaContainer.clipToOutline = false
                        mediaImg.scaleType = ImageView.ScaleType.FIT_CENTER
                        vh.setMediaSize(240, 180)
                    }
                    mediaImg.setBackgroundColor(vh.itemView.context.getColor(R.color.tg_text_primary))
                    duration.visibility = View.VISIBLE
                    // Show download arrow until cached; play triangle after
                    duration.text = if (mediaUrl.startsWith("http") &&
                        FileCacheUtils.getCachedFile(vh.itemView.context, mediaUrl) == null) "↓" else "▶"
                    val videoThumbRaw = msg.thumbnailUrl?.takeIf { u -> u.isNotBlank() }
                    val videoThumbUrl = videoThumbRaw?.let { MessageViewHolder.resolveUrl(it) }
                    MessageViewHolder.loadVideoThumbnail(mediaImg, mediaUrl, msg.eventId, videoThumbUrl)
                } else {
                    // Only a successful image load calls vh.notifyMediaLoaded; a failed one just
                    // shows the error drawable.
                    mediaImg.load(mediaUrl) {
                        crossfade(true)
                        placeholder(android.R.drawable.ic_menu_gallery)
                        error(android.R.drawable.ic_menu_report_image)
                        listener(
                            onSuccess = { _, _ -> vh.notifyMediaLoaded(msg) }
                        )
                    }
                }
                // Bind click on media
                mediaContainer.setOnClickListener { vh.openMedia(msg, mediaUrl) }

                if (msg.msgtype == "m.image" || msg.msgtype == "m.gif") {
                    // The long-click menu is attached only to image and GIF media, and the lambda
                    // returns true to consume the event.
                    mediaContainer.setOnLongClickListener {
                        vh.showMenu(mediaUrl, msg)
                        true
                    }
                }
            }
        } else {
            mediaImg.dispose()
        }
        if (isVoiceMsg) {
            // The symbol comes from the holder's player state. Preparing wins over playing, and
            // playing wins over idle.
            val voiceUrl = MessageViewHolder.resolveUrl(msg.mediaUrl!!)
            val isPreparing = vh.preparing
            val playSymbol = when {
                isPreparing -> "…"
                vh.mediaPlayer?.isPlaying == true -> "■"
                else -> "▶"
            }
            playIcon.text = playSymbol
            vh.waveformView.setMessageSeed(msg.eventId)
            // For example, 75 seconds gives "1:15"; minutes are not wrapped into hours.
            vh.voiceDurationText.text = "%d:%02d".format(msg.durationSeconds / 60, msg.durationSeconds % 60)
            playIcon.setOnClickListener { vh.toggleVoice(msg, voiceUrl) }
        } else {
            playIcon.setOnClickListener(null)
        }

        val timeText = ConversationUtils.formatTime(msg.timestamp)
        timestampText.text = timeText
        // The red-packet header shows its title and the time together, which is why the separate
        // timestamp is hidden for red packets below.
        vh.itemView.findViewById<TextView>(R.id.red_packet_top_retry).text =
            (if (msg.exclusiveName.isNullOrBlank()) "红包" else "专属红包") + "    " + timeText
        val statusIcon = vh.statusIcon
        if (isRedPackMsg) {
            // 红包消息由 red_packet_top_retry 显示时间
            timestampText.visibility = View.GONE
            statusIcon.visibility = View.GONE
        }
        if (isMine) {
            // Own messages show a read or delivered icon with a tint to match; other people's
            // messages hide it.
            val isRead = msg.receiptStatus == "read"
            statusIcon.visibility = View.VISIBLE
            statusIcon.setImageResource(if (isRead) R.drawable.ic_chat_read else R.drawable.ic_chat_delivered)
            statusIcon.imageTintList = ColorStateList.valueOf(
                vh.itemView.context.getColor(if (isRead) R.color.chat_receipt_read else R.color.chat_outgoing_meta)
            )
        } else statusIcon.visibility = View.GONE

        // === Alignment ===
        // Mine=right, others=left with margin
        val lp = bubble.layoutParams as FrameLayout.LayoutParams
        // The 44dp margin on the same side as the avatar leaves room for the avatar drawn at that
        // edge.
        lp.gravity = if (isMine) Gravity.END else Gravity.START
        lp.marginStart = if (isNotice) 0 else if (isMine) 0 else (44 * density).toInt()
        lp.marginEnd = if (isNotice) 0 else if (isMine) (44 * density).toInt() else 0
        bubble.layoutParams = lp

        // === Bubble background ===
        // Plain image/GIF/video and red packets without a reply use a transparent bubble.
        val isImageOnly = hasMedia && !isGroupAlbum
                && vh.contentText.visibility == View.GONE
                && msg.replyToEventId.isNullOrBlank()
        val isRedPacket = isRedPackMsg && msg.replyToEventId.isNullOrBlank()
        val useTransparent = isImageOnly || isRedPacket
        bubble.setBackgroundResource(when {
            useTransparent -> android.R.color.transparent
            isMine -> R.drawable.bg_chat_outgoing
            else -> R.drawable.bg_chat_incoming
        })
        // No padding or shadow when a transparent bubble has no text
        val edgeToEdge = useTransparent && vh.contentText.visibility == View.GONE
        val bubblePadding = if (edgeToEdge) 0 else (5 * density).toInt()
        bubble.setPadding(bubblePadding, bubblePadding, bubblePadding, bubblePadding)
        bubble.elevation = if (edgeToEdge) 0f else density
        vh.contentText.setTextColor(
            vh.itemView.context.getColor(
                R.color.tg_text_primary
            )
        )

        // === System Event: Sent as centered pill ===
        if (msg.msgtype == "m.notice") {
            // Notice rows clear every long-click listener. The return below skips the normal
            // bindLongClickListeners call unless allActionsEnabled is set.
            listOf(
                vh.bubbleLayout, vh.contentText, vh.mediaContainer,
                vh.voiceContainer, vh.contactCard, vh.redPacketView,
                vh.quoteBar, vh.itemView
            ).forEach { it.setOnLongClickListener(null) }
            bar.visibility = View.GONE
            localStateView.visibility = View.GONE
            mediaContainer.visibility = View.GONE
            vh.voiceContainer.visibility = View.GONE
            statusIcon.visibility = View.GONE
            timestampText.visibility = View.GONE

            // These margins are changed on lp, the same params object the bubble already holds, so
            // they apply without another assignment.
            lp.marginStart = 0
            lp.marginEnd = 0

            // Re-configure contentText as centered pill label
            vh.contentText.apply {
                visibility = View.VISIBLE
                gravity = Gravity.CENTER
                textSize = 13f
                setTextColor(vh.itemView.context.getColor(R.color.tg_text_tertiary))
            }
            bubble.apply {
                val mlp = layoutParams as FrameLayout.LayoutParams
                mlp.gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = mlp
                setBackgroundColor(Color.TRANSPARENT)
                val horPadding = (12 * density).toInt()
                val verPadding = (5 * density).toInt()
                setPadding(horPadding, verPadding, horPadding, verPadding)
                elevation = 0f
            }
            // By default notice rows keep no long-click actions; with allActionsEnabled they get
            // the same menu as normal rows.
            if (allActionsEnabled) {
                vh.bindLongClickListeners(msg)
            }
            // Returning here skips the reset below, which is safe only because the next bind of a
            // normal message runs that reset.
            return
        }

        // Reset text content alignment for normal (non-system) messages
        vh.contentText.apply {
            gravity = Gravity.START
            textSize = 16f
        }

        vh.bindLongClickListeners(msg)
    }

    /**
     * Stops playback and cancels image loads when a row leaves the screen, so a detached holder
     * holds no player or pending request.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val vh = holder as MessageViewHolder
        vh.releasePlayer()
        vh.mediaImage.dispose()
        vh.mediaGrid.removeAllViews()
        vh.avatarImage.dispose()
    }

    /**
     * Returns false and changes nothing when the event id is null, blank or already present;
     * otherwise the message is appended at the end.
     */
    fun addMessage(message: ChatMessage): Boolean {
        val eventId = message.eventId ?: return false
        if (eventId.isBlank() || messages.any { it.eventId == eventId }) return false
        messages += message
        prefetchMedia(listOf(message))
        notifyItemInserted(messages.lastIndex)
        return true
    }

    /**
     * Stores a copy with localState "failed", so the next bind shows the retry hint; an unknown id
     * is ignored.
     */
    fun markFailed(eventId: String) {
        val idx = messages.indexOfFirst { it.eventId == eventId }
        if (idx < 0) return
        messages[idx] = messages[idx].copy(localState = "failed")
        notifyItemChanged(idx)
    }

    /**
     * Stores a copy with localState "sending", so the next bind shows the spinner; an unknown id
     * is ignored.
     */
    fun markSending(eventId: String) {
        val idx = messages.indexOfFirst { it.eventId == eventId }
        if (idx < 0) return
        messages[idx] = messages[idx].copy(localState = "sending")
        notifyItemChanged(idx)
    }

    /**
     * Returns -1 when the id is not in the list.
     */
    fun indexOfEvent(eventId: String): Int = messages.indexOfFirst { it.eventId == eventId }

    fun prefetchMedia(list: List<ChatMessage>) {
        // URLs are resolved before distinct(), so "/a.jpg" and "a.jpg" resolve to the same address
        // and are prefetched once.
        list.asSequence()
            .filter { !it.mediaUrl.isNullOrBlank() }
            .mapNotNull { it.mediaUrl }
            .map(::resolveMediaUrl)
            .distinct()
            .forEach { FileCacheUtils.prefetch(context, it, null) }
    }

    /**
     * Removes only the first match, and an unknown id is a no-op.
     */
    fun removeMessage(eventId: String) {
        val idx = messages.indexOfFirst { it.eventId == eventId }
        if (idx < 0) return
        messages.removeAt(idx)
        notifyItemRemoved(idx)
    }

    /**
     * The old entry is found by eventId, and the new message may carry a different id, for example
     * when a local id gives way to the server id.
     */
    fun replaceMessage(eventId: String, message: ChatMessage) {
        val idx = messages.indexOfFirst { it.eventId == eventId }
        if (idx < 0) return
        val oldItem = messages[idx]
        // Media messages that still point at local files keep showing the old message's media
        if (oldItem.msgtype in setOf("m.image", "m.gif", "m.video", "m.album")) {
            // The map is keyed by the new event id, because later binds look it up with the id of
            // the message that is now in the list.
            if (oldItem.mediaUrl?.isLocalUri() == true) {
                mediaMessageByEventId[message.eventId] = oldItem
            } else {
                val oldImages = oldItem.images ?: emptyList()
                if (oldImages.any { img -> img.mediaUrl?.isLocalUri() == true }) {
                    mediaMessageByEventId[message.eventId] = oldItem
                }
            }
        }
        // If the new id already sits at another index, that copy is dropped. For example, with idx
        // 5 and dup 2, removing index 2 shifts the target to 4, so actualIdx is 4.
        val dup = messages.indexOfFirst { it.eventId == message.eventId && it.eventId != eventId }
        if (dup >= 0) {
            messages.removeAt(dup)
            val actualIdx = if (dup < idx) idx - 1 else idx
            messages[actualIdx] = message
            // The list has shrunk, so a single item change would leave positions out of step; a
            // full refresh is used instead.
            notifyDataSetChanged()
            return
        }
        messages[idx] = message
        notifyItemChanged(idx)
    }

    fun resolveMediaUrl(url: String): String {
        val base = ApiConfig.baseUrl
        // Any URL starting with "http" is returned unchanged. For example, "/media/x" becomes
        // baseUrl + "media/x", since leading slashes are trimmed before appending.
        return if (url.startsWith("http")) url else base + url.trimStart('/')
    }

    companion object {
        @JvmStatic
        fun resolveUrl(url: String): String = MessageViewHolder.resolveUrl(url)

        /** A message body as one short line, for previews such as the reply bar. */
        @JvmStatic
        fun formatBody(text: String): String {
            // Collapses every whitespace run, including newlines, into one space and trims the
            // ends. For example, a 100-character line becomes its first 60 characters plus "…".
            val line = text.replace(Regex("\\s+"), " ").trim()
            return if (line.length > 60) line.take(60) + "…" else line
        }

        /**
         * Treats content, file and android.resource URIs as local; replaceMessage uses this to
         * decide which old media to keep.
         */
        fun String.isLocalUri(): Boolean =
            startsWith("content://") || startsWith("file://") || startsWith("android.resource://")
    }
}
