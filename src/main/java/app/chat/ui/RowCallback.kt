package app.chat.ui

import android.widget.TextView
import app.model.RoomMediaItem

/**
 * A two-argument callback handed to adapters: the room-media grid reports a tapped item with its
 * label (ChatEventDispatcher kind 4 opens it), the forward picker reports a room id with its new
 * checked state. [handler] does the work.
 */
class RowCallback(private val handler: (Any?, Any?) -> Any?) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? = handler(first, second)

    /** A media tile was tapped; [label] shows the download progress of a video. */
    fun onClick(item: RoomMediaItem, label: TextView?) {
        handler(item, label)
    }
}
