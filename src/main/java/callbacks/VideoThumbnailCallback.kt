package callbacks

import android.widget.ImageView
import coil.load
import java.io.File

/**
 * Kind 7: shows a generated video frame in the row's image view, unless the view has been
 * recycled for another item meanwhile (its tag no longer equals [tag]).
 */
class VideoThumbnailCallback(
    @JvmField val kind: Int,
    @JvmField val imageView: ImageView,
    @JvmField val tag: String?,
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        if (file == null || imageView.tag != tag) return
        imageView.load(file) { crossfade(false) }
    }
}
