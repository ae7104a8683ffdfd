package androidx.media3.exoplayer

import android.view.View
import androidx.media3.common.d0_2
import insets.InsetsCompat
import insets.InsetsListener
import listeners.ListenerAction

class StatusBarInsetsListener(@JvmField val baseHeight: Int, @JvmField val baseTopPadding: Int) : ListenerAction, InsetsListener {
	override fun invoke(item: Any?) {
		(item as d0_2).M(baseHeight, baseTopPadding)
	}
	
	override fun onApplyWindowInsets(v: View, insets: InsetsCompat): InsetsCompat {
		val INSETS: InsetsCompat = insets
		val STATUS_BARS: Int = INSETS.impl.getInsets(1).top
		// Height becomes baseHeight plus the top inset only when baseHeight is positive.
		if (baseHeight > 0) {
			v.setLayoutParams(v.getLayoutParams().also { params -> params.height = baseHeight + STATUS_BARS })
		}
		// A baseTopPadding of 8 with a top inset of 24 gives top padding 32.
		v.setPadding(v.getPaddingLeft(), this.baseTopPadding + STATUS_BARS, v.getPaddingRight(), v.getPaddingBottom())
		return insets
	}
}
