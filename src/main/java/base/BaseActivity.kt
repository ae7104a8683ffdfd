package base

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Common base of the app's screens.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Focuses the view and opens the soft keyboard for it.
     */
    fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            WindowCompat.getInsetsController(window, view).show(WindowInsetsCompat.Type.ime())
        }
    }
}
