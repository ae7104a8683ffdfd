package androidx.media3.exoplayer

// App part of the merged class in w_2.kt; that file keeps the library copies and is left
// out of the build.

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class w_2(value: Int, mode: Int) : OnApplyWindowInsetsListener {
	@JvmField
	val c: Int = mode
	@JvmField
	val v: Int = value
	
	override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
		val INSETS: WindowInsetsCompat = insets
		// Each branch sets the padding or margin anew as v plus the inset, so repeated calls do
		// not accumulate.
		when (c) {
		    3 -> {
		        val STATUS: Int = INSETS.getInsets(1).top
		        v.setPadding(v.getPaddingLeft(), this.v + STATUS, v.getPaddingRight(), v.getPaddingBottom())
		    }
		    4 -> {
		        val NAVIGATION: Int = INSETS.getInsets(2).bottom
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), this.v + NAVIGATION)
		    }
		    5 -> {
		        val TOP: Int = INSETS.getInsets(1).top
		        val PARAMS: ViewGroup.LayoutParams? = v.getLayoutParams()
		        // Views whose layout params carry no margins are left unchanged.
		        if (PARAMS is ViewGroup.MarginLayoutParams) {
		            val MARGIN_PARAMS: ViewGroup.MarginLayoutParams = PARAMS
		            MARGIN_PARAMS.topMargin = this.v + TOP
		            v.setLayoutParams(PARAMS)
		        }
		    }
		    else -> {
		        // Modes other than 3, 4 and 5 pad the bottom by the larger of the two bottom
		        // insets plus v. Insets of 48 and 300 with v of 16 give 316.
		        val BOTTOM: Int = maxOf(INSETS.getInsets(2).bottom, INSETS.getInsets(8).bottom) + this.v
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), BOTTOM)
		    }
		}
		return insets
	}
}
