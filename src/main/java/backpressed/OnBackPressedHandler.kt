/*
 * Tracks one callback's registration with a BackHandlerDispatcher and its enabled state. isEnabled
 * is the effective flag, true only when both the request and the callback's own flag are true.
 * Changes to it, and removal, make the dispatcher's processor recompute its enabled state.
 */
package backpressed

import app.core.BackHandlerDispatcher
import helpers.VideoFrameHelper

class OnBackPressedHandler(
    @JvmField val callback: VideoFrameHelper,
    @JvmField val info: OnBackPressedCallbackInfo,
) {
    @JvmField
    var dispatcher: BackHandlerDispatcher? = null

    @JvmField
    val inputs: List<Any?> = emptyList()

    @JvmField
    val outputs: List<Any?> = emptyList()

    @JvmField
    var isEnabled = callback.isEnabled

    @JvmField
    var isEnabledRequested = true

    fun remove() {
        val current = dispatcher
        if (current != null) {
            // The body runs only if the handler was still registered, so a second remove does
            // nothing.
            if (current.handlers.remove(this)) {
                val processor = current.processor
                if (this == processor.inProgressHandler) {
                    // A back gesture of this handler is still running and gets cancelled
                    if (processor.inProgressState == -1) {
                        callback.onBackCancelled()
                    }
                    // The in-progress slot is cleared whether or not a cancel was sent.
                    processor.inProgressHandler = null
                    processor.inProgressState = 0
                    processor.inProgressEvent = null
                }
                processor.overlayHandlers.remove(this)
                processor.defaultHandlers.remove(this)
                this.dispatcher = null
                processor.updateEnabledState()
            }
        }
    }

    fun setEnabled(enabled: Boolean) {
        isEnabledRequested = enabled
        val effective = enabled && callback.isEnabled
        // Example: requesting true while callback.isEnabled is false keeps effective false, so if
        // isEnabled was already false no update is triggered.
        if (isEnabled != effective) {
            isEnabled = effective
            dispatcher?.processor?.updateEnabledState()
        }
    }
}
