package androidx.media3.common

// App class under a library package name: the window-insets listener of the points mall (kind 14)
// and the product detail screen (kind 16).

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads the screen's root by the system bars, so the header sits below the status bar and the
 * bottom content (the product detail footer) above the navigation bar.
 */
class SystemBarsInsetsListener(val kind: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // Both screens build the same root (header, scroll area, optional footer); kind names the screen.
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return WindowInsetsCompat.CONSUMED
    }
}
