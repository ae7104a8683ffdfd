package app.core

import android.view.View
import app.chat.ui.MediaItemHolder
import app.model.RoomMediaItem
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlin.jvm.internal.Ref

/**
 * Ends the loading state of a gallery tile (MediaItemHolder.loadImage). [statusView] (and
 * [loadingView]) is the progress shown while loading, [errorView] the "tap to retry" mark.
 * [failed] becomes true when the load failed, so the next tap reloads instead of opening.
 */
class ImageLoadCallback(
    private val item: RoomMediaItem,
    private val isImage: Boolean,
    private val url: String,
    private val statusView: View,
    private val errorView: View,
    private val failed: Ref.BooleanRef,
    private val holder: MediaItemHolder,
    private val loadingView: View,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
        errorView.visibility = View.GONE
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        failed.element = false
        statusView.visibility = View.GONE
        loadingView.visibility = View.GONE
        errorView.visibility = View.GONE
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        failed.element = true
        statusView.visibility = View.GONE
        loadingView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        if (!isImage || item.msgtype == "m.video") holder.thumbnail.setImageResource(android.R.drawable.ic_menu_gallery)
    }

    override fun onCancel(request: ImageRequest) {
        statusView.visibility = View.GONE
        loadingView.visibility = View.GONE
    }
}
