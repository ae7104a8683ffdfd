package androidx.media3.exoplayer

// App part of the merged class in u_2.kt; that file keeps the library copies and is left
// out of the build.

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class u_2(@JvmField val c: Int, @JvmField val v: Int) : OnApplyWindowInsetsListener {
	override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
		val INSETS: WindowInsetsCompat = insets
		val STATUS_BARS: Int = INSETS.getInsets(1).top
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
