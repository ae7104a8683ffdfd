// Stand-in for com.tougee.recorderview.SlidePanelView (com.tougee:recorderview is not served here):
// the plain panel shown while recording; tapping it cancels the recording through its callback.
package com.tougee.recorderview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SlidePanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    interface Callback {
        fun onCancel()
    }

    var callback: Callback? = null

    init {
        setOnClickListener { callback?.onCancel() }
    }
}
