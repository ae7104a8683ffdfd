package androidx.media3.exoplayer

import android.view.View
import androidx.media3.common.d0_2
import insets.InsetsCompat
import insets.InsetsListener
import listeners.ListenerAction

class u_2(@JvmField val c: Int, @JvmField val v: Int) : ListenerAction, InsetsListener {
	override fun invoke(item: Any?) {
		(item as d0_2).M(c, v)
	}
	
	override fun onApplyWindowInsets(v: View, insets: InsetsCompat): InsetsCompat {
		val INSETS: InsetsCompat = insets
		val STATUS_BARS: Int = INSETS.impl.getInsets(1).top
		// Height becomes c plus the top inset only when c is positive.
		if (c > 0) {
			v.setLayoutParams(v.getLayoutParams().also { params -> params.height = c + STATUS_BARS })
		}
		// The parameter v shadows the field. A field of 8 with a top inset of 24 gives top padding
		// 32.
		v.setPadding(v.getPaddingLeft(), this.v + STATUS_BARS, v.getPaddingRight(), v.getPaddingBottom())
		return insets
	}
}
