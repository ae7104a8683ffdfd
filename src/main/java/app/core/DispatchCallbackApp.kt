package app.core

// App part of the merged class in DispatchCallback.kt; that file keeps the library copies and is left
// out of the build.

import android.view.View
import android.widget.LinearLayout

import com.cysara.changliao.MentionPickerActivity
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Shared callback implementation; [kind] selects which of the bundled behaviours runs,
 * [first] and [second] carry the captured values for that behaviour.
 */
class DispatchCallback(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The root view takes the bottom system inset as padding, while the header takes the top
        // one.
        view.setPadding(0, 0, 0, systemInsets.bottom)
        val header = first as LinearLayout
        val top = systemInsets.top
        header.setPadding(0, top, 0, 0)
        val layoutParams = header.layoutParams
        // The header grows by the top inset. For example, dp(56) = 168 with top = 72 gives a
        // height of 240.
        layoutParams.height = (second as MentionPickerActivity).dp(56) + top
        header.layoutParams = layoutParams
        // The insets are returned unchanged.
        return windowInsets
    }
}
