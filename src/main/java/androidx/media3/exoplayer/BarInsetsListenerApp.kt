package androidx.media3.exoplayer

// App part of the class in BarInsetsListener.kt; that file keeps the library copies and is left
// out of the build.

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class BarInsetsListener(offset: Int, mode: Int) : OnApplyWindowInsetsListener {
	@JvmField
	val mode: Int = mode
	@JvmField
	val offset: Int = offset
	
	override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
		// Each branch sets the padding or margin anew as offset plus the inset, so repeated calls do
		// not accumulate.
		when (mode) {
		    3 -> {
		        val statusBarTop: Int = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
		        v.setPadding(v.getPaddingLeft(), this.offset + statusBarTop, v.getPaddingRight(), v.getPaddingBottom())
		    }
		    4 -> {
		        val navigationBarBottom: Int = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), this.offset + navigationBarBottom)
		    }
		    5 -> {
		        val statusBarTop: Int = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
		        val params: ViewGroup.LayoutParams? = v.getLayoutParams()
		        // Views whose layout params carry no margins are left unchanged.
		        if (params is ViewGroup.MarginLayoutParams) {
		            params.topMargin = this.offset + statusBarTop
		            v.setLayoutParams(params)
		        }
		    }
		    else -> {
		        // Modes other than 3, 4 and 5 pad the bottom by the larger of the two bottom
		        // insets plus offset. Insets of 48 and 300 with an offset of 16 give 316.
		        val bottom: Int = maxOf(insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom) + this.offset
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom)
		    }
		}
		return insets
	}
}
