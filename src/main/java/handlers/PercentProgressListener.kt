package handlers

import android.widget.TextView

/**
 * Shows a download's percentage in [view] ("42%") while the view is still tagged with [url]; a
 * recycled row tagged with another URL is left alone. Kind 1 is the video bubble's indicator.
 */
class PercentProgressListener(
    private val view: TextView?,
    private val url: String,
    private val kind: Int,
) : app.chat.ui.ProgressListener {

    override fun onProgress(url: String, percent: Int) {
        val target = view ?: return
        if (target.tag != this.url) return
        target.text = "$percent%"
    }

    /**
     * The finishing callback restores the view and reports the failure.
     */
    override fun onError(url: String, throwable: Throwable) {
    }
}
