// Stand-in for com.tougee.recorderview.AudioRecordView (com.tougee:recorderview is not served here):
// a plain hold-to-record control. Holding the record button starts a recording (the callback
// records), releasing ends it, sliding left past half the panel or tapping the panel cancels it.
package com.tougee.recorderview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

class AudioRecordView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /** The app's side of a recording. */
    interface Callback {
        /** False keeps the recording from starting (for example while permissions are asked). */
        fun isReady(): Boolean

        fun onRecordStart()

        fun onRecordEnd()

        fun onRecordCancel()
    }

    /** The child views of the control. */
    class Binding(
        val recordIb: ImageView,
        val slidePanel: SlidePanelView,
        val recordCircle: RecordCircleView,
    )

    val binding: Binding

    var callback: Callback? = null

    var isRecording = false
        private set

    private var downX = 0f

    init {
        val density = resources.displayMetrics.density
        val slidePanel = SlidePanelView(context).apply {
            visibility = View.GONE
            callback = object : SlidePanelView.Callback {
                override fun onCancel() = stopRecording(true)
            }
        }
        addView(slidePanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val recordCircle = RecordCircleView(context).apply { visibility = View.GONE }
        val circleSize = (density * 96).toInt()
        addView(recordCircle, LayoutParams(circleSize, circleSize, Gravity.END or Gravity.CENTER_VERTICAL))
        val recordIb = ImageView(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(7, 193, 96))
            }
        }
        val buttonSize = (density * 48).toInt()
        addView(recordIb, LayoutParams(buttonSize, buttonSize, Gravity.END or Gravity.CENTER_VERTICAL))
        binding = Binding(recordIb, slidePanel, recordCircle)
        recordIb.setOnTouchListener(::onRecordTouch)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onRecordTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val callback = callback ?: return false
                if (isRecording || !callback.isReady()) return true
                downX = event.rawX
                isRecording = true
                binding.slidePanel.visibility = View.VISIBLE
                binding.recordCircle.visibility = View.VISIBLE
                callback.onRecordStart()
            }
            MotionEvent.ACTION_MOVE -> {
                if (isRecording && downX - event.rawX > binding.slidePanel.width / 2f) stopRecording(true)
            }
            MotionEvent.ACTION_UP -> stopRecording(false)
            MotionEvent.ACTION_CANCEL -> stopRecording(true)
        }
        return true
    }

    /** Ends the recording under way: [cancel] drops it, otherwise it is finished. */
    fun stopRecording(cancel: Boolean) {
        if (!isRecording) return
        isRecording = false
        binding.slidePanel.visibility = View.GONE
        binding.recordCircle.visibility = View.GONE
        if (cancel) callback?.onRecordCancel() else callback?.onRecordEnd()
    }
}
