/*
 * Handles a tap in a message's option dialog. The tapped position is looked up in `menuItems`, and
 * its label picks a reply, copy, forward, pin, save-image, delete or recall action on the view
 * holder, the adapter or ImageSaver. `menuItems` must list the labels in the same order the dialog
 * shows them.
 */
package app.chat.ui2

import android.content.DialogInterface
import app.model.ChatMessage
import app.chat.ui.ImageSaver

class MessageMenuListener(
    private val menuItems: List<String>,
    private val holder: MessageViewHolder,
    private val message: ChatMessage,
    private val imageUrl: String,
    private val adapter: MessageAdapter
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Both the pin toggle and "群公告" go to `adapter.onPin`. A label not listed here does
        // nothing.
        when (menuItems[which]) {
            "回复" -> holder.onReply(message)
            "复制" -> holder.onCopy(message)
            "转发" -> holder.onForward(message)
            "置顶", "取消置顶" -> adapter.onPin.invoke(message)
            "群公告" -> adapter.onPin.invoke(message)
            "保存图片" -> ImageSaver.saveImage(holder.itemView.context, imageUrl)
            "删除" -> holder.onDelete(message)
            "撤回" -> holder.onRecall(message)
        }
    }
}
