package app.chat.ui2

import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.cysara.changliao.WebViewActivity

/**
 * A tappable part of a message: a link (opened in the in-app browser, meeting invites join the
 * meeting) or an @mention (opens that member's profile through the adapter).
 */
class ActionSpan private constructor(
    private val holder: MessageViewHolder?,
    private val url: String?,
    private val mention: String?,
    private val adapter: MessageAdapter?,
) : ClickableSpan() {

    constructor(holder: MessageViewHolder, url: String) : this(holder, url, null, null)

    constructor(mention: String, adapter: MessageAdapter) : this(null, null, mention, adapter)

    override fun onClick(widget: View) {
        if (mention != null) {
            adapter?.onMentionUser?.invoke(mention)
            return
        }
        val link = url ?: return
        val meeting = MEETING_LINK.find(link)
        if (meeting != null && holder != null) {
            holder.openMeeting(meeting.groupValues[1], meeting.groupValues[2])
            return
        }
        // "www.…" addresses get a scheme so the browser can load them.
        val target = if (link.startsWith("http://", true) || link.startsWith("https://", true)) link else "http://$link"
        widget.context.startActivity(
            Intent(widget.context, WebViewActivity::class.java).putExtra("title", link).putExtra("url", target)
        )
    }

    override fun updateDrawState(ds: TextPaint) {
        // Mentions keep the colour set by the row and are not underlined; links look like links.
        if (mention == null) super.updateDrawState(ds)
    }

    private companion object {
        val MEETING_LINK = Regex("changliao://meeting/([0-9a-fA-F-]{36})/([0-9a-fA-F-]{36})")
    }
}
