package base

import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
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

    /**
     * registerForActivityResult with the callback first.
     */
    fun <I, O> registerForResult(callback: ActivityResultCallback<O>, contract: ActivityResultContract<I, O>): ActivityResultLauncher<I> =
        registerForActivityResult(contract, callback)
}
