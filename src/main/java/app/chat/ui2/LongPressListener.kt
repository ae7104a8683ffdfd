package app.chat.ui2

import android.app.AlertDialog
import android.view.View
import app.model.ChatMessage

/**
 * Long press on a message row. Kind 1 (an album image) opens the image menu; the row form opens
 * the message menu: reply, copy, forward, pin, recall (while allowed) and delete.
 */
class LongPressListener(
    private val holder: MessageViewHolder,
    private val message: ChatMessage,
    private val imageUrl: String?,
    private val kind: Int,
) : View.OnLongClickListener {

    constructor(message: ChatMessage, adapter: MessageAdapter, holder: MessageViewHolder) :
        this(holder, message, null, 0)

    override fun onLongClick(view: View): Boolean {
        if (kind == 1 && imageUrl != null) {
            holder.showMenu(imageUrl, message)
            return true
        }
        // A picture row gets the picture menu (with "保存图片").
        val pictureUrl = message.mediaUrl?.takeIf { it.isNotBlank() }
        if ((message.msgtype == "m.image" || message.msgtype == "m.gif") && pictureUrl != null && message.localState == null) {
            holder.showMenu(MessageViewHolder.resolveUrl(pictureUrl), message)
            return true
        }
        val local = message.localState != null || message.eventId.startsWith("local-")
        val items = mutableListOf<String>()
        if (!local) items.add("回复")
        if (message.msgtype != "m.red_packet") items.add("复制")
        if (!local && message.msgtype != "m.notice" && message.msgtype != "m.red_packet" && message.msgtype != "m.call") items.add("转发")
        if (!local && message.msgtype != "m.notice") holder.pinMenuLabel(message)?.let { items.add(it) }
        if (holder.isRecallable(message)) items.add("撤回")
        items.add("删除")
        AlertDialog.Builder(view.context)
            .setItems(items.toTypedArray(), MessageMenuListener(items, holder, message, "", holder.adapter))
            .show()
        return true
    }
}
