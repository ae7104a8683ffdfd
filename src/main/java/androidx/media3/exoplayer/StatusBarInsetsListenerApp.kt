package androidx.media3.exoplayer

// App part of the class in StatusBarInsetsListener.kt; that file keeps the library copies and is left
// out of the build.

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class StatusBarInsetsListener(@JvmField val baseHeight: Int, @JvmField val baseTopPadding: Int) : OnApplyWindowInsetsListener {
	override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
		val INSETS: WindowInsetsCompat = insets
		val STATUS_BARS: Int = INSETS.getInsets(1).top
		// Height becomes baseHeight plus the top inset only when baseHeight is positive.
		if (baseHeight > 0) {
			v.setLayoutParams(v.getLayoutParams().also { params -> params.height = baseHeight + STATUS_BARS })
		}
		// A baseTopPadding of 8 with a top inset of 24 gives top padding 32.
		v.setPadding(v.getPaddingLeft(), this.baseTopPadding + STATUS_BARS, v.getPaddingRight(), v.getPaddingBottom())
		return insets
	}
}
