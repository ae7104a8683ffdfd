package app.chat.ui

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.data.ChatService
import app.model.AddGifRequest
import com.cysara.changliao.ImagePreviewActivity
import kotlinx.coroutines.launch

/**
 * The preview's "收藏" button: adds the image on screen (the pager's current page, or the single
 * image at [initialIndex]) to the user's favourite images (POST api/gifs), which the chat's GIF
 * panel sends from.
 */
class PagerNavClickListener(
    private val activity: ImagePreviewActivity,
    private val urls: List<String>,
    private val pager: ViewPager2?,
    private val initialIndex: Int,
) : View.OnClickListener {
    private var saving = false

    override fun onClick(view: View) {
        if (saving || urls.isEmpty()) return
        val index = (pager?.currentItem ?: initialIndex).coerceIn(0, urls.lastIndex)
        val url = urls[index]
        val fileName = url.substringBefore('?').substringAfterLast('/').ifBlank { "image" }
        saving = true
        activity.lifecycleScope.launch {
            ChatService(activity).request { addGif(AddGifRequest(url, fileName)) }
                .onSuccess { Toast.makeText(activity, "已收藏", Toast.LENGTH_SHORT).show() }
                .onFailure { Toast.makeText(activity, it.message ?: "收藏失败", Toast.LENGTH_SHORT).show() }
            saving = false
        }
    }
}
