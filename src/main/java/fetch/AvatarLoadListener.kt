package fetch

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Image-request listener of avatar images laid over a letter avatar (kind 9: the mention picker
 * rows): the image view shows only once its picture has loaded, so a missing avatar leaves the
 * letter visible.
 */
class AvatarLoadListener(private val kind: Int, private val target: Any?) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
        (target as? View)?.visibility = View.INVISIBLE
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        (target as? View)?.visibility = View.VISIBLE
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        (target as? View)?.visibility = View.GONE
    }
}
