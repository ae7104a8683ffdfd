package androidx.media3.exoplayer

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.d0_2
import insets.InsetTypes
import insets.InsetsCompat
import insets.InsetsListener
import listeners.ListenerAction
import mapping.ValueMapper

class w_2(value: Int, mode: Int) : ListenerAction, InsetsListener, ValueMapper {
	@JvmField
	val c: Int = mode
	@JvmField
	val v: Int = value
	
	override fun invoke(item: Any?) {
		// Mode 0 calls o with v, and every other mode calls z.
		when (c) {
		    0 -> {
		        (item as d0_2).o(v)
		    }
		    else -> {
		        (item as d0_2).z(v)
		    }
		}
	}
	
	override fun onApplyWindowInsets(v: View, insets: InsetsCompat): InsetsCompat {
		val INSETS: InsetsCompat = insets
		// Each branch sets the padding or margin anew as v plus the inset, so repeated calls do
		// not accumulate.
		when (c) {
		    3 -> {
		        val STATUS: Int = INSETS.impl.getInsets(1).top
		        v.setPadding(v.getPaddingLeft(), this.v + STATUS, v.getPaddingRight(), v.getPaddingBottom())
		    }
		    4 -> {
		        val NAVIGATION: Int = INSETS.impl.getInsets(2).bottom
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), this.v + NAVIGATION)
		    }
		    5 -> {
		        val TOP: Int = INSETS.impl.getInsets(1).top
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
		        val NAVIGATION: InsetTypes = INSETS.impl
		        val BOTTOM: Int = maxOf(NAVIGATION.getInsets(2).bottom, NAVIGATION.getInsets(8).bottom) + this.v
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), BOTTOM)
		    }
		}
		return insets
	}
	
	/**
	 * The item is only cast, which fails for a non-null non-Int, and v is always returned.
	 */
	override fun map(item: Any?): Any {
		item as Int?
		return v
	}
}
