/*
 * Drives one RecyclerView adapter for seven different row kinds; the constructor that runs fixes
 * viewType from 0 to 6, and each constructor has a different parameter list. It also stores that
 * kind's list and its callback, dialog or product in the untyped fields primary and secondary.
 * getItemCount, onCreateViewHolder and onBindViewHolder all switch on that stored viewType rather
 * than on a per-position type, so every row of one instance uses the same holder class. Each
 * branch casts the two fields back to what its constructor stored, and type 6 swaps their roles.
 * Relative media and icon paths are completed with the ApiConfig base URL.
 */
package app.chat.ui

import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cysara.changliao.R
import app.chat.ui2.GroupViewHolder
import app.chat.ui2.LinkViewHolder
import app.chat.ui2.FriendRequestHolder
import app.model.FriendSummary
import app.model.GroupJoinRequest
import app.model.LinkItem
import app.model.PointsProduct
import app.model.RoomMediaItem
import app.ui.ActionCallback
import app.util.FileCacheUtils
import coil.dispose
import coil.load
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlin.jvm.internal.Ref

class MultiTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Which list and which callback the two fields hold depends on viewType
    val viewType: Int
    /**
     * Holds the callback, dialog or product for types 0 to 5, but the GroupJoinRequest list for
     * type 6.
     */
    var secondary: Any
    /**
     * Holds the row list for types 0 to 5, but the FriendRequestHandler for type 6.
     */
    var primary: Any

    /**
     * Media grid (type 1); overload resolution picks this over the type-0 constructor only by the
     * callback's static type.
     */
    constructor(items: ArrayList<*>, onClick: RowCallback) : super() {
        viewType = 1
        this.primary = items
        this.secondary = onClick
    }

    /**
     * File list (type 0), bound with FileMessageViewHolder.
     */
    constructor(items: ArrayList<*>, onClick: ActionCallback) : super() {
        viewType = 0
        this.primary = items
        this.secondary = onClick
    }

    constructor(friendSelection: InviteDialog) : super() {
        viewType = 2
        secondary = friendSelection
        // An immutable empty list, so the count stays 0 until primary is given a new list.
        primary = emptyList<FriendSummary>()
    }

    // images shown in a ViewPager2
    constructor(images: ArrayList<*>, product: PointsProduct) : super() {
        viewType = 3
        primary = images
        secondary = product
    }

    // link items
    constructor(onClick: ActionCallback) : super() {
        viewType = 4
        this.secondary = onClick
        this.primary = ArrayList<LinkItem>()
    }

    // friend requests
    constructor(onAccept: ActionCallback, marker: Byte) : super() {
        viewType = 5
        this.secondary = onAccept
        this.primary = ArrayList<FriendSummary>()
    }

    // group join requests
    constructor(onReview: FriendRequestHandler) : super() {
        viewType = 6
        this.primary = onReview
        // Roles swap here, so getItemCount's else branch counts secondary, not primary.
        this.secondary = emptyList<GroupJoinRequest>()
    }

    override fun getItemCount(): Int = when (viewType) {
        0, 1, 3, 4, 5 -> (primary as ArrayList<*>).size
        // Type 2 casts to List rather than ArrayList because its starting value from emptyList is
        // not an ArrayList.
        2 -> (primary as List<*>).size
        else -> (secondary as List<*>).size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                val holder = holder as FileMessageViewHolder
                val item = (primary as ArrayList<*>)[position] as RoomMediaItem
                val onClick = secondary as ActionCallback
                // Holders are recycled, so the progress view is hidden and the icon shown again on
                // every bind.
                holder.progressView.visibility = View.GONE
                val icon = holder.iconText
                icon.visibility = View.VISIBLE
                icon.text = if (item.msgtype == "m.audio") "" else ""
                // The sender falls back from senderName to sender to an empty string, and the file
                // name from fileName to body.
                holder.senderText.text = item.senderName ?: item.sender ?: ""
                holder.nameText.text = item.fileName ?: item.body ?: ""
                holder.infoText.text = ""
                holder.itemView.setOnClickListener { onClick.invoke(item) }
            }
            1 -> {
                val holder = holder as MediaItemHolder
                val item = (primary as ArrayList<*>)[position] as RoomMediaItem
                val onClick = secondary as RowCallback
                val label = holder.caption
                // Clears state left by the previous row this holder showed. The text size is reset
                // to 22sp before adjustLabel runs, which is posted to run after layout.
                label.tag = null
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                val itemView = holder.itemView
                itemView.post { holder.adjustLabel() }
                val image = holder.thumbnail
                image.tag = null
                // Cancels any Coil request still running for the old row, so its image cannot land
                // on this one.
                image.dispose()
                image.setImageDrawable(null)
                val statusView = itemView.findViewById<View>(R.id.media_progress)
                val errorView = itemView.findViewById<View>(R.id.media_error)
                statusView.visibility = View.GONE
                errorView.visibility = View.GONE
                // Shared by reference between loadImage and the click listener; a click reloads
                // through loadImage with false only when this flag is true.
                val thumbnailLoaded = Ref.BooleanRef()
                // Videos only use a real thumbnail; other media fall back to the media itself
                val thumbnailUrl = item.thumbnailUrl?.takeUnless { it.isBlank() }
                    ?: item.mediaUrl?.takeUnless { item.msgtype == "m.video" || it.isBlank() }
                // A path not starting with "http" (which also matches "https") loses its leading
                // slashes and is appended to BASE_URL, so "/m/a.jpg" becomes BASE_URL + "m/a.jpg".
                val fullThumbnailUrl = thumbnailUrl?.let {
                    if (!it.startsWith("http")) BASE_URL + it.trimStart('/') else it
                }
                if (fullThumbnailUrl != null) {
                    MediaItemHolder.loadImage(
                        thumbnailLoaded, errorView, statusView, holder, item, fullThumbnailUrl, true
                    )
                } else if (item.msgtype == "m.video") {
                    image.setImageResource(android.R.drawable.ic_menu_gallery)
                    val mediaUrl = item.mediaUrl?.let {
                        if (!it.startsWith("http")) BASE_URL + it.trimStart('/') else it
                    }
                    if (mediaUrl != null) {
                        // Records on the view which URL this bind requested for it.
                        image.tag = mediaUrl
                        val cached = FileCacheUtils.getCachedThumbnail(itemView.context, mediaUrl)
                        if (cached != null) {
                            image.load(cached)
                        } else if (FileCacheUtils.getCachedFile(itemView.context, mediaUrl) != null) {
                            FileCacheUtils.loadThumbnail(itemView.context, mediaUrl) { file ->
                                holder.showVideoThumbnail(mediaUrl, file)
                            }
                        }
                    }
                }
                // Only videos show the label, and its text depends on whether the full video file
                // is in the cache.
                label.visibility = if (item.msgtype == "m.video") View.VISIBLE else View.GONE
                if (item.msgtype == "m.video") {
                    val mediaUrl = item.mediaUrl?.let {
                        if (!it.startsWith("http")) BASE_URL + it.trimStart('/') else it
                    }
                    label.text = if (mediaUrl != null) {
                        if (FileCacheUtils.getCachedFile(itemView.context, mediaUrl) != null) "" else ""
                    } else {
                        ""
                    }
                }
                // The URL and flag are captured at bind time; when they do not allow a reload, the
                // click goes to the RowCallback with the caption view.
                itemView.setOnClickListener {
                    if (fullThumbnailUrl != null && thumbnailLoaded.element) {
                        MediaItemHolder.loadImage(
                            thumbnailLoaded, errorView, statusView, holder, item, fullThumbnailUrl, false
                        )
                    } else {
                        onClick.onClick(item, holder.caption)
                    }
                }
            }
            2 -> {
                val holder = holder as FriendViewHolder
                val friend = (primary as List<*>)[position] as FriendSummary
                val selection = holder.selection
                // Membership is checked on the lowercased username, but selection is checked on
                // the username as given, so the two comparisons treat case differently.
                val isMember = selection.existingMembers.contains(friend.username.lowercase(Locale.ROOT))
                val name = selection.displayNameOf(friend)
                val itemView = holder.itemView
                itemView.findViewById<TextView>(R.id.invite_avatar).text =
                    name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
                itemView.findViewById<TextView>(R.id.invite_name).text = name
                itemView.findViewById<TextView>(R.id.invite_handle).text = "@" + friend.username
                itemView.findViewById<TextView>(R.id.invite_joined).visibility =
                    if (isMember) View.VISIBLE else View.GONE
                val box = itemView.findViewById<CheckBox>(R.id.invite_check)
                box.visibility = if (!isMember) View.VISIBLE else View.GONE
                val selected = selection.selectedUsers
                box.isChecked = selected.contains(friend.username)
                // Rows are disabled both for existing members and while an invite is in progress;
                // members also get no checkbox and are drawn at 55% opacity.
                box.isEnabled = !selection.inviting && !isMember
                itemView.alpha = if (isMember) 0.55f else 1f
                itemView.isEnabled = !isMember && !selection.inviting
                itemView.isFocusable = !isMember && !selection.inviting
                itemView.contentDescription = name + "" + (if (isMember) ""
                    else if (selected.contains(friend.username)) "" else "")
                // Passes the isMember value computed at bind time, not rechecked at click time.
                itemView.setOnClickListener { selection.onFriendClicked(isMember, friend) }
            }
            3 -> {
                val holder = holder as ImageViewHolder
                val image = holder.imageView
                // Numbers images from 1, so position 0 is described as the product name followed
                // by "1".
                image.contentDescription = "${(secondary as PointsProduct).name}${position + 1}"
                val url = ImageUrls.resolveImageUrl((primary as ArrayList<*>)[position] as String)
                image.load(url) {
                    placeholder(R.drawable.image_placeholder)
                    error(R.drawable.image_placeholder)
                }
            }
            4 -> {
                val holder = holder as LinkViewHolder
                val link = (primary as ArrayList<*>)[position] as LinkItem
                holder.titleText.text = link.name
                val description = link.description?.trim() ?: ""
                val descriptionText = holder.descriptionText
                // The description is trimmed first, so a description that is all whitespace hides
                // the view, as a null one does.
                if (description.length > 0) {
                    descriptionText.visibility = View.VISIBLE
                    descriptionText.text = description
                } else {
                    descriptionText.visibility = View.GONE
                }
                val iconUrl = link.iconUrl
                val fullIconUrl = if (iconUrl != null && !iconUrl.isBlank()) {
                    if (iconUrl.startsWith("/")) BASE_URL.trimEnd('/') + iconUrl else iconUrl
                } else {
                    null
                }
                val icon = holder.iconView
                if (fullIconUrl != null) {
                    icon.load(fullIconUrl) {
                        crossfade(true)
                        placeholder(android.R.drawable.ic_menu_compass)
                        error(android.R.drawable.ic_menu_compass)
                    }
                } else {
                    // With no usable icon URL, the compass drawable is shown directly with no load
                    // request.
                    icon.setImageResource(android.R.drawable.ic_menu_compass)
                }
                holder.itemView.setOnClickListener { holder.onItemClick.invoke(link) }
            }
            5 -> {
                val holder = holder as FriendRequestHolder
                val friend = (primary as ArrayList<*>)[position] as FriendSummary
                holder.nameText.text = friend.displayName ?: friend.username
                // Shows publicUserId when present, otherwise userId.
                holder.idText.text = "${friend.publicUserId ?: friend.userId}"
                holder.acceptButton.setOnClickListener { holder.onItemClick.invoke(friend) }
            }
            else -> {
                val holder = holder as GroupViewHolder
                val group = (secondary as List<*>)[position] as GroupJoinRequest
                val ctx = holder.container.context
                // The container is reused across binds, so it is emptied before rebuilding;
                // otherwise views from earlier rows would pile up.
                holder.container.removeAllViews()
                // Sender name
                val header = TextView(ctx).apply {
                    text = group.displayName
                    textSize = 18f
                    setTypeface(typeface, Typeface.BOLD)
                }
                holder.container.addView(header)

                // Group title
                val title = TextView(ctx).apply {
                    text = "${group.groupTitle}"
                    textSize = 14f
                    // These padding values are raw pixels, unlike the container padding, which is
                    // scaled by density.
                    setPadding(0, 8, 0, 8)
                }
                holder.container.addView(title)

                // Invitation message
                val msg = TextView(ctx).apply {
                    text = group.message.ifBlank { "" }
                    textSize = 15f
                }
                holder.container.addView(msg)

                // No / Yes buttons
                val btnLayout = LinearLayout(ctx)

                // False comes first, so the No button sits before the Yes button. Each has width 0
                // and weight 1, so the two split the row equally.
                listOf(false, true).forEach { isYes ->
                    val btn = MaterialButton(ctx).apply {
                        text = if (isYes) "" else ""
                        layoutParams = LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                        )
                        // Reads primary when clicked and reports the request with the chosen
                        // answer.
                        setOnClickListener { (primary as FriendRequestHandler).onAccept(group, isYes) }
                    }
                    btnLayout.addView(btn)
                }
                holder.container.addView(btnLayout)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        // Switches on the adapter's fixed viewType and ignores the type argument.
        return when (viewType) {
            0 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.chat_file_received, parent, false)

                FileMessageViewHolder(view)
            }
            1 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_chat_first_file, parent, false)

                MediaItemHolder(view)
            }
            2 -> {
                val root = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_select_friend, parent, false)
                // Each friend holder keeps the dialog, which the bind step reads for selection and
                // membership state.
                FriendViewHolder(secondary as InviteDialog, root)
            }
            3 -> {
                // A bare full-size ImageView is enough because type 3 shows only one image per
                // page.
                val imageView = ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                ImageViewHolder(imageView)
            }
            4 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_link_preview, parent, false)
                LinkViewHolder(
                    view,
                    secondary as ActionCallback
                )
            }
            5 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_mutes, parent, false)
                FriendRequestHolder(
                    view,
                    secondary as ActionCallback
                )
            }
            else -> {
                // Converts dp to pixels; at density 2.0 this gives 32px of horizontal and 36px of
                // vertical padding.
                val density = parent.resources.displayMetrics.density
                val container = LinearLayout(parent.context).apply {
                    orientation = LinearLayout.VERTICAL
                    val pad = (16 * density).toInt()
                    val vpad = (18 * density).toInt()
                    setPadding(pad, vpad, pad, vpad)
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                }
                GroupViewHolder(container)
            }
        }
    }

    companion object {
        /**
         * A getter rather than a stored value, so each use reads ApiConfig.baseUrl again.
         */
        private val BASE_URL get() = app.api.ApiConfig.baseUrl
    }
}
