/*
 * One RecyclerView adapter serves three list kinds, and the mode number is fixed by whichever
 * public constructor is used: contact rows with a checkbox (0), full-screen zoomable image
 * previews (1) and conversation rows (2). The two listener fields and the items list are untyped.
 * onCreateViewHolder and onBindViewHolder cast them back according to mode, so each constructor
 * must supply the types its mode expects. updateConversations works only in conversation mode. It
 * merges incoming rows with the current ones, sorts them with the composed comparator and redraws
 * the whole list.
 */
package app.chat.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui2.ConversationViewHolder
import app.chat.ui2.ItemLongClickCallback
import app.chat.ui2.ZoomImageView
import app.api.ApiConfig
import app.model.ConversationItem
import app.ui.ActionCallback
import com.cysara.changliao.ImagePreviewActivity
import com.cysara.changliao.R
import comparison.ComposedComparator
import coil.Coil
import coil.request.ImageRequest
import app.util.RangeComparator

/**
 * Private, so mode, listener types and item types only arrive in the matching sets built by the
 * three constructors below; the else branches in the when blocks handle mode 2.
 */
class ConversationAdapter private constructor(
    private val mode: Int,
    private val primaryListener: Any,
    private val secondaryListener: Any,
    val items: MutableList<Any>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    constructor(onItemClick: ActionCallback, onItemLongClick: ItemLongClickCallback) :
            this(2, onItemClick, onItemLongClick, mutableListOf())

    constructor(isSelected: ActionCallback, onToggle: RowCallback) :
            this(0, isSelected, onToggle, mutableListOf())

    /**
     * toMutableList makes a new list, so later edits to items do not touch the caller's list.
     */
    constructor(activity: ImagePreviewActivity, bar: ProgressBar, list: List<Any>) :
            this(1, activity, bar, list.toMutableList())

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            0 -> {
                holder as ItemViewHolder
                val item = items[position] as ContactItem
                holder.title.text = item.name
                // The callback's result is cast to Boolean, so a callback that returns any other
                // type throws ClassCastException here.
                holder.checkBox.isChecked = holder.isSelected.invoke(item.id) as Boolean

                holder.itemView.run {
                    val color = context.getColor(item.avatarColor)
                    holder.initialView.run {
                        backgroundTintList = ColorStateList.valueOf(color)
                        // The initial is the name's first character, and an empty name shows "?"
                        // instead.
                        text = item.name.firstOrNull()?.toString() ?: "?"
                    }

                    val showAvatar = !item.avatarUrl.isNullOrBlank()
                    holder.avatarView.visibility = if (showAvatar) View.VISIBLE else View.GONE

                    if (showAvatar) {
                        val url = item.avatarUrl!!
                        val baseUrl = ApiConfig.baseUrl
                        // Relative paths are joined with exactly one slash: a base of x/ and a
                        // path of /a.png both get trimmed, giving x/a.png. Any value starting with
                        // "http" (https included) is used unchanged.
                        val fullUrl = if (url.startsWith("http")) url else {
                            val cleanBaseUrl = baseUrl.trimEnd('/')
                            val cleanPath = url.trimStart('/')
                            "$cleanBaseUrl/$cleanPath"
                        }

                        val imageView = holder.avatarView
                        val imageLoaderProvider = Coil.imageLoader(imageView.context)
                        val imageRequestBuilder = ImageRequest.Builder(context = imageView.context)
                        imageRequestBuilder.data(fullUrl)
                        imageRequestBuilder.target(imageView)
                        val request = imageRequestBuilder.build()
                        imageLoaderProvider.enqueue(request)
                    }

                    // The listener is set again on every bind so it captures this position's item,
                    // because holders are recycled across rows.
                    setOnClickListener(ClickDispatcher(2, holder, item))
                }
            }

            1 -> {
                holder as PreviewViewHolder
                val progressBar = secondaryListener as ProgressBar
                // The shared progress bar is made visible on every preview bind, and the same bar
                // is handed to the load listener for this request.
                progressBar.visibility = View.VISIBLE

                // In preview mode each item is passed to the image loader as its data, unchanged
                // and without any cast.
                val url = items[position]
                val view = holder.imageView
                val imageLoader = Coil.imageLoader(view.context)
                val request = ImageRequest.Builder(view.context).apply {
                    data(url)
                    target(view)
                    listener(ImageLoadListener(progressBar, primaryListener as ImagePreviewActivity, progressBar, 0))
                }.build()

                imageLoader.enqueue(request)
            }

            else -> {
                // Handles mode 2 and any other mode value, expecting ConversationItem rows.
                holder as ConversationViewHolder
                val item = items[position] as ConversationItem

                holder.itemView.run {
                    val color = context.getColor(item.avatarColor)
                    holder.initialView.run {
                        backgroundTintList = ColorStateList.valueOf(color)
                        text = when {
                            // These two placeholder ids get no initial letter, whatever their name
                            // is.
                            item.id == "__archived_messages__" -> ""
                            item.id == "__archive_back__" -> ""
                            else -> item.name.firstOrNull()?.toString() ?: "?"
                        }
                    }

                    val showAvatar = !item.avatarUrl.isNullOrBlank()
                    holder.avatarView.visibility = if (showAvatar) View.VISIBLE else View.GONE

                    if (showAvatar) {
                        val url = item.avatarUrl!!
                        val baseUrl = ApiConfig.baseUrl
                        // Unlike the contact branch, only the path's leading slash is removed and
                        // the base is appended unchanged: a base of x/ with /a.png gives x/a.png.
                        val fullUrl = if (url.startsWith("http")) url else {
                            val cleanPath = url.trimStart('/')
                            baseUrl + cleanPath
                        }

                        val imageView = holder.avatarView
                        val imageLoaderProvider = Coil.imageLoader(imageView.context)
                        val imageRequestBuilder = ImageRequest.Builder(context = imageView.context)
                        imageRequestBuilder.data(fullUrl)
                        imageRequestBuilder.target(imageView)
                        val request = imageRequestBuilder.build()
                        imageLoaderProvider.enqueue(request)
                    }

                    holder.nameView.text = if (item.pinned && item.id != "__archive_back__") "" + item.name else item.name
                    holder.previewView.text = item.preview
                    holder.timeView.text = item.time

                    val muteVisible = if (item.muted) View.VISIBLE else View.GONE
                    holder.mutedIcon.visibility = muteVisible

                    // The badge caps at "99+", so 150 unread shows "99+" and 42 shows "42"; a
                    // count of zero or less hides the badge.
                    if (item.unreadCount > 0) {
                        holder.unreadView.visibility = View.VISIBLE
                        holder.unreadView.text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString()
                        // Muted conversations use a separate badge color, picked from the same
                        // muted flag that shows the mute icon.
                        val color = if (item.muted) R.color.unread_muted_badge else R.color.unread_badge
                        holder.unreadView.backgroundTintList = ColorStateList.valueOf(context.getColor(color))
                    } else {
                        holder.unreadView.visibility = View.GONE
                    }

                    // Both listeners are rebound per item for the same recycling reason as in the
                    // contact branch.
                    setOnClickListener(ClickDispatcher(17, holder, item))
                    setOnLongClickListener(LongClickDispatcher(2, holder, item))
                }
            }
        }
    }

    /**
     * viewType is ignored, so every row in one adapter uses the layout its mode selects.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (mode) {
        0 -> {
            val layout = R.layout.item_contact
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            ItemViewHolder(view, primaryListener as ActionCallback, secondaryListener as RowCallback)
        }

        1 -> {
            // Preview pages are built in code rather than inflated, and each one fills its parent.
            val imageView = ZoomImageView(parent.context)
            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            imageView.setOnClickListener(ImagePreviewClickListener(primaryListener as ImagePreviewActivity, 2))
            PreviewViewHolder(imageView = imageView)
        }

        else -> {
            val layout = R.layout.item_conversation
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            ConversationViewHolder(view, primaryListener as ActionCallback, secondaryListener as ItemLongClickCallback)
        }
    }

    /**
     * 用新数据替换会话列表并排序。
     * 若本地已有该会话且本地最后消息时间更新，则保留本地的消息相关字段，
     * 只采用新数据的名称、头像、群组及置顶/免打扰/归档/注销状态。
     */
    fun updateConversations(newList: List<ConversationItem>) {
        // Every current item is cast to ConversationItem, so calling this in contact or preview
        // mode throws. For duplicate ids, associateBy keeps the last one.
        val prevMap = items.associateBy { (it as ConversationItem).id }

        val updated = newList.map { newItem ->
            val oldItem = prevMap[newItem.id] as ConversationItem?
            if (oldItem == null) return@map newItem

            // 不回退：如果旧消息时间戳更新，说明本地已有更新的消息，保留本地数据
            if (newItem.lastMessageTs > 0 && oldItem.lastMessageTs > newItem.lastMessageTs) {
                return@map oldItem.copy(
                    name = newItem.name, avatarColor = newItem.avatarColor,
                    avatarUrl = newItem.avatarUrl, isGroup = newItem.isGroup,
                    pinned = newItem.pinned, muted = newItem.muted,
                    archived = newItem.archived, accountCancelled = newItem.accountCancelled
                )
            }

            // Ids missing from newList are dropped, because the result is built only from newList.
            newItem
        }

        // items is a val, so it is refilled in place. notifyDataSetChanged then rebinds every row,
        // since no per-item diff is computed.
        items.clear()
        items.addAll(updated.sortedWith(ComposedComparator(2, RangeComparator(19))))
        notifyDataSetChanged()
    }
}
