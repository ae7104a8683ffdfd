package app.chat.ui2

import android.content.DialogInterface
import app.model.ChatMessage
import app.chat.ui.ImageSaver

class MessageMenuListener(
    private val menuItems: List<String>,
    private val callbacks: MessageViewHolder,
    private val message: ChatMessage,
    private val imageUrl: String,
    private val host: MessageAdapter
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Dispatch is by label, so these strings must match the labels in menuItems exactly.
        // Unknown labels do nothing.
        when (menuItems[which]) {
            "回复" -> callbacks.onReply(message)
            "复制" -> callbacks.onCopy(message)
            "转发" -> callbacks.onForward(message)
            "置顶", "取消置顶" -> host.pinCallback.invoke(message)
            "群公告" -> host.pinCallback.invoke(message)
            "保存图片" -> ImageSaver.saveImage(callbacks.itemView.context, imageUrl)
            "删除" -> callbacks.onDelete(message)
            "撤回" -> callbacks.onRecall(message)
        }
    }
}
