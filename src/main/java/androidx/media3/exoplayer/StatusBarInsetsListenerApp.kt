package androidx.media3.exoplayer

// App part of the class in StatusBarInsetsListener.kt; that file keeps the library copies and is left
// out of the build.

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class StatusBarInsetsListener(@JvmField val height: Int, @JvmField val topPadding: Int) : OnApplyWindowInsetsListener {
	override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
		val statusBarTop: Int = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
		// Height grows by the top inset only when height is positive.
		if (height > 0) {
			v.setLayoutParams(v.getLayoutParams().also { params -> params.height = height + statusBarTop })
		}
		// A topPadding of 8 with a top inset of 24 gives top padding 32.
		v.setPadding(v.getPaddingLeft(), this.topPadding + statusBarTop, v.getPaddingRight(), v.getPaddingBottom())
		return insets
	}
}
