/*
 * Runs when a video download finishes. It removes `downloadKey` from the adapter's in-progress set
 * and resets the row's indicator. If the file is null it shows a failure toast; otherwise it opens
 * VideoPlayerActivity on the file's URI with the title, the play flag and the key.
 */
package app.chat.ui2

import android.net.Uri
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import com.cysara.changliao.VideoPlayerActivity
import java.io.File

class VideoDownloadCallback(
    private val adapter: MessageAdapter,
    private val downloadKey: String,
    private val indicator: TextView?,
    private val indicatorTextSizePx: Float?,
    private val holder: MessageViewHolder,
    private val title: String,
    private val playAfterDownload: Boolean
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        adapter.downloadingUrls.remove(downloadKey)
        val tv = indicator
        // The indicator view may have been reused for another row during the download, so it is
        // changed only while its tag still holds this key. It shows "↓" to retry after a failure
        // and "▶" when the video is ready.
        if (tv != null && tv.tag == downloadKey) {
            tv.tag = null
            tv.text = if (file == null) "↓" else "▶"
            indicatorTextSizePx?.let { tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
        }
        if (file == null) {
            Toast.makeText(holder.itemView.context, "视频下载失败，请重试", Toast.LENGTH_SHORT).show()
        } else {
            holder.itemView.context.startActivity(
                VideoPlayerActivity.createIntent(
                    holder.itemView.context,
                    Uri.fromFile(file).toString(),
                    title,
                    playAfterDownload,
                    downloadKey
                )
            )
        }
    }
}
