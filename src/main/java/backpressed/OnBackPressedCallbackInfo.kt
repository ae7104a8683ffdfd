/*
 * Pairs a back callback with the owner it was registered under, compared by both fields.
 */
package backpressed

import androidx.lifecycle.v_2
import helpers.VideoFrameHelper

data class OnBackPressedCallbackInfo(
    @JvmField val callback: VideoFrameHelper,
    @JvmField val owner: v_2,
)
