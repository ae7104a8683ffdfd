package androidx.media3.exoplayer

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.d0_2
import insets.InsetTypes
import insets.InsetsCompat
import insets.InsetsListener
import listeners.ListenerAction
import mapping.ValueMapper

class BarInsetsListener(offset: Int, mode: Int) : ListenerAction, InsetsListener, ValueMapper {
	@JvmField
	val mode: Int = mode
	@JvmField
	val offset: Int = offset
	
	override fun invoke(item: Any?) {
		// Mode 0 calls o with offset, and every other mode calls z.
		when (mode) {
		    0 -> {
		        (item as d0_2).o(offset)
		    }
		    else -> {
		        (item as d0_2).z(offset)
		    }
		}
	}
	
	override fun onApplyWindowInsets(v: View, insets: InsetsCompat): InsetsCompat {
		val INSETS: InsetsCompat = insets
		// Each branch sets the padding or margin anew as offset plus the inset, so repeated calls do
		// not accumulate.
		when (mode) {
		    3 -> {
		        val STATUS: Int = INSETS.impl.getInsets(1).top
		        v.setPadding(v.getPaddingLeft(), this.offset + STATUS, v.getPaddingRight(), v.getPaddingBottom())
		    }
		    4 -> {
		        val NAVIGATION: Int = INSETS.impl.getInsets(2).bottom
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), this.offset + NAVIGATION)
		    }
		    5 -> {
		        val TOP: Int = INSETS.impl.getInsets(1).top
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
		        val NAVIGATION: InsetTypes = INSETS.impl
		        val BOTTOM: Int = maxOf(NAVIGATION.getInsets(2).bottom, NAVIGATION.getInsets(8).bottom) + this.offset
		        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), BOTTOM)
		    }
		}
		return insets
	}
	
	/**
	 * The item is only cast, which fails for a non-null non-Int, and offset is always returned.
	 */
	override fun map(item: Any?): Any {
		item as Int?
		return offset
	}
}
