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
		val INSETS: WindowInsetsCompat = insets
		// Each branch sets the padding or margin anew as offset plus the inset, so repeated calls do
		// not accumulate.
		when (mode) {
		    3 -> {
		        val STATUS: Int = INSETS.getInsets(1).top
		        v.setPadding(v.getPaddingLeft(), this.offset + STATUS, v.getPaddingRight(), v.getPaddingBottom())
		    }
		    4 -> {
		        val NAVIGATION: Int = INSETS.getInsets(2).bottom
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), this.offset + NAVIGATION)
		    }
		    5 -> {
		        val TOP: Int = INSETS.getInsets(1).top
		        val PARAMS: ViewGroup.LayoutParams? = v.getLayoutParams()
		        // Views whose layout params carry no margins are left unchanged.
		        if (PARAMS is ViewGroup.MarginLayoutParams) {
		            val MARGIN_PARAMS: ViewGroup.MarginLayoutParams = PARAMS
		            MARGIN_PARAMS.topMargin = this.offset + TOP
		            v.setLayoutParams(PARAMS)
		        }
		    }
		    else -> {
		        // Modes other than 3, 4 and 5 pad the bottom by the larger of the two bottom
		        // insets plus offset. Insets of 48 and 300 with an offset of 16 give 316.
		        val BOTTOM: Int = maxOf(INSETS.getInsets(2).bottom, INSETS.getInsets(8).bottom) + this.offset
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), BOTTOM)
		    }
		}
		return insets
	}
}
