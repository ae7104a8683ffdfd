package androidx.media3.exoplayer

import android.view.View
import androidx.media3.common.d0_2
import insets.InsetsCompat
import insets.InsetsListener
import listeners.ListenerAction

class StatusBarInsetsListener(@JvmField val height: Int, @JvmField val topPadding: Int) : ListenerAction, InsetsListener {
	override fun invoke(item: Any?) {
		(item as d0_2).M(height, topPadding)
	}
	
	override fun onApplyWindowInsets(v: View, insets: InsetsCompat): InsetsCompat {
		val INSETS: InsetsCompat = insets
		val STATUS_BARS: Int = INSETS.impl.getInsets(1).top
		// Height grows by the top inset only when height is positive.
		if (height > 0) {
			v.setLayoutParams(v.getLayoutParams().also { params -> params.height = height + STATUS_BARS })
		}
		// A topPadding of 8 with a top inset of 24 gives top padding 32.
		v.setPadding(v.getPaddingLeft(), this.topPadding + STATUS_BARS, v.getPaddingRight(), v.getPaddingBottom())
		return insets
	}
}
