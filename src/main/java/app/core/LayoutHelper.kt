package app.core

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.media3.exoplayer.StatusBarInsetsListener
import androidx.media3.exoplayer.BarInsetsListener
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Lays a screen out edge to edge: the top views get the status-bar inset as top padding (a view
 * with a fixed height grows by it), the last view gets the navigation-bar inset as bottom padding.
 */
object LayoutHelper {

    @JvmStatic
    fun applyInsets(activity: Activity, topViews: List<View>, bottomView: View) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        for (view in topViews) {
            ViewCompat.setOnApplyWindowInsetsListener(view, StatusBarInsetsListener(view.layoutParams?.height ?: 0, view.paddingTop))
            ViewCompat.requestApplyInsets(view)
        }
        ViewCompat.setOnApplyWindowInsetsListener(bottomView, BarInsetsListener(bottomView.paddingBottom, 4))
        ViewCompat.requestApplyInsets(bottomView)
    }

    @JvmStatic
    fun applyInsets(activity: Activity, toolbar: View, bottomView: View) = applyInsets(activity, listOf(toolbar), bottomView)

    /**
     * A multipart form part named [name] that carries [body].
     */
    @JvmStatic
    fun createPart(name: String, body: RequestBody): MultipartBody.Part = MultipartBody.Part.createFormData(name, "$name.jpg", body)
}
